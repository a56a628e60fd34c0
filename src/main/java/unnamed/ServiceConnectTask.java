package unnamed;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.GoogleApiManager;

import java.util.Collections;

/**
 * runnable to connect to the remote service
 */
public final class ServiceConnectTask implements Runnable {

    /**
     * Both fields are fixed at construction; run() reads them once and never replaces them.
     */
    public final GoogleApiManager.b clientEntry;
    public final ConnectionResult connectionResult;

    public ServiceConnectTask(GoogleApiManager.b clientEntry, ConnectionResult connectionResult) {
        this.clientEntry = clientEntry;
        this.connectionResult = connectionResult;
    }

    @Override
    public final void run() {
        // on success, flag the entry, then either finish or request the service from the broker
        if (connectionResult.r()) {
            this.clientEntry.a(this.clientEntry, true);
            if (this.clientEntry.a(this.clientEntry).j()) {
                this.clientEntry.b(this.clientEntry);
            } else try {
                this.clientEntry.a(this.clientEntry).a(null, Collections.emptySet());
            } catch (SecurityException e) {
                // A SecurityException from the call above is turned into new ConnectionResult(10)
                // and handed to the same zaa handler the else branch uses.
                Log.e("GoogleApiManager", "Failed to get service from broker. ", e);
                ((GoogleApiManager.zaa) GoogleApiManager.j(this.clientEntry.this$0).get(this.clientEntry.c(this.clientEntry))).a(new ConnectionResult(10));
            }
        } else {
            ((GoogleApiManager.zaa) GoogleApiManager.j(this.clientEntry.this$0).get(this.clientEntry.c(this.clientEntry))).a(this.connectionResult);
        }
    }
}
