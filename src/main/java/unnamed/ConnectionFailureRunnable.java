package unnamed;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.zace;

/**
 * Reports a SIGN_IN_REQUIRED connection failure to the owner, which hands it to its
 * listener.
 */
public final class ConnectionFailureRunnable implements Runnable {
    public final zace owner;

    public ConnectionFailureRunnable(zace owner) {
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.owner.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
    }
}
