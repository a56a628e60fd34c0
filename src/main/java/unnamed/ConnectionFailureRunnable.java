package unnamed;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.zace;

/**
 * Reports a connection failure, built with result code 4, to whatever zace.a returns for the
 * owner.
 */
public final class ConnectionFailureRunnable implements Runnable {
    public final zace owner;

    public ConnectionFailureRunnable(zace owner) {
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        zace.a(this.owner).b(new ConnectionResult(4));
    }
}
