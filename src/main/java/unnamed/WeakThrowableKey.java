package unnamed;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * A weak reference to a throwable used as a map key: equal to another key for the same throwable
 * (by identity), so a fresh lookup key finds the stored one, and the stored key itself still
 * equals itself after the throwable is collected, so it can be removed.
 */
public final class WeakThrowableKey extends WeakReference<Throwable> {
    private final int hash;

    public WeakThrowableKey(Throwable referent, ReferenceQueue<Throwable> queue) {
        super(referent, queue);
        this.hash = System.identityHashCode(referent);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Throwable referent = get();
        return referent != null && referent == ((WeakThrowableKey) obj).get();
    }
}
