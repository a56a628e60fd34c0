package unnamed;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The connection state that ClientConnectionListener reports into, under one lock: the last result
 * and whether a suspension is pending. Results go on to the connection callbacks and the failure
 * listener.
 */
public final class ConnectionManager {
    public final Lock lock = new ReentrantLock();
    public final GoogleApiClient.ConnectionCallbacks callbacks;
    public final GoogleApiClient.OnConnectionFailedListener failedListener;
    public ConnectionResult result;
    public boolean pendingSuspension;

    public ConnectionManager(GoogleApiClient.ConnectionCallbacks callbacks,
            GoogleApiClient.OnConnectionFailedListener failedListener) {
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public static Lock getLock(ConnectionManager manager) {
        return manager.lock;
    }

    public static void setResult(ConnectionManager manager, ConnectionResult result) {
        manager.result = result;
    }

    /**
     * Reports a stored result once, as connected when it is a success and as failed otherwise,
     * then forgets it; with no result stored nothing happens.
     */
    public static void completeIfReady(ConnectionManager manager) {
        ConnectionResult result = manager.result;
        if (result == null) {
            return;
        }
        manager.result = null;
        if (result.isSuccess()) {
            manager.callbacks.onConnected(null);
        } else {
            manager.failedListener.onConnectionFailed(result);
        }
    }

    public static boolean hasPendingSuspension(ConnectionManager manager) {
        return manager.pendingSuspension;
    }

    public static void setPendingSuspension(ConnectionManager manager, boolean pending) {
        manager.pendingSuspension = pending;
    }

    public static GoogleApiClient.ConnectionCallbacks getCallbacks(ConnectionManager manager) {
        return manager.callbacks;
    }

    /**
     * Drops any stored result and reports the suspension with its cause; the flag is passed on
     * by the listener and not used here.
     */
    public static void notifySuspended(ConnectionManager manager, int cause, boolean flag) {
        manager.result = null;
        manager.callbacks.onConnectionSuspended(cause);
    }
}
