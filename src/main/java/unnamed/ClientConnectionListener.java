/*
 * Forwards connection callbacks to a ConnectionManager, holding the manager's lock for every
 * update. The success and failure callbacks both store a ConnectionResult in the manager and then
 * ask it to complete if ready. The suspension callback toggles a pending-suspension flag on the
 * manager, so consecutive calls alternate between reporting onConnectionSuspended and calling
 * notifySuspended.
 */
package unnamed;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.zabt;

/**
 * 客户端连接监听类
 */
public final class ClientConnectionListener implements zabt {

    /**
     * Shared manager: every callback reads or writes its lock, result and pending-suspension flag.
     */
    public final ConnectionManager connectionManager;

    public ClientConnectionListener(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    /**
     * The marker argument is ignored; this only delegates to the one-argument constructor.
     */
    public ClientConnectionListener(ConnectionManager connectionManager, AccessMarker marker) {
        this(connectionManager);
    }

    @Override
    public final void zab(Bundle bundle) {
        ConnectionManager.getLock(this.connectionManager).lock();
        try {
            // Success is stored as RESULT_SUCCESS, so completeIfReady sees a stored result just as
            // it does after a failure in zac.
            ConnectionManager.setResult(this.connectionManager, ConnectionResult.RESULT_SUCCESS);
            ConnectionManager.completeIfReady(this.connectionManager);
        } finally {
            ConnectionManager.getLock(this.connectionManager).unlock();
        }
    }

    @Override
    public final void zac(ConnectionResult connectionResult) {
        ConnectionManager.getLock(this.connectionManager).lock();
        try {
            ConnectionManager.setResult(this.connectionManager, connectionResult);
            ConnectionManager.completeIfReady(this.connectionManager);
        } finally {
            ConnectionManager.getLock(this.connectionManager).unlock();
        }
    }

    @Override
    public final void zab(int cause, boolean flag) {
        ConnectionManager.getLock(this.connectionManager).lock();
        try {
            // Example: two suspensions in a row with cause 1. The first sets the flag and calls
            // onConnectionSuspended(1); the second clears the flag and calls notifySuspended(1,
            // flag).
            if (ConnectionManager.hasPendingSuspension(this.connectionManager)) {
                ConnectionManager.setPendingSuspension(this.connectionManager, false);
                ConnectionManager.notifySuspended(this.connectionManager, cause, flag);
            } else {
                ConnectionManager.setPendingSuspension(this.connectionManager, true);
                ConnectionManager.getCallbacks(this.connectionManager).onConnectionSuspended(cause);
            }
        } finally {
            ConnectionManager.getLock(this.connectionManager).unlock();
        }
    }
}
