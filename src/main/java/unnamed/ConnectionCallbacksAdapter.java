/*
 * Adapts a GoogleApiClient.ConnectionCallbacks to BaseGmsClient.BaseConnectionCallbacks, so a base
 * GMS client can report connection events to it. Both methods pass their argument on to the
 * wrapped callbacks unchanged.
 */
package unnamed;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.BaseGmsClient;

public final class ConnectionCallbacksAdapter implements BaseGmsClient.BaseConnectionCallbacks {

    /**
     * Not null-checked here, so a null target fails only when the first event arrives.
     */
    public final GoogleApiClient.ConnectionCallbacks callbacks;

    public ConnectionCallbacksAdapter(GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
        this.callbacks = connectionCallbacks;
    }

    @Override // com.google.android.gms.common.internal.BaseGmsClient.BaseConnectionCallbacks
    public final void onConnected(Bundle bundle) {
        this.callbacks.onConnected(bundle);
    }

    @Override // com.google.android.gms.common.internal.BaseGmsClient.BaseConnectionCallbacks
    public final void onConnectionSuspended(int cause) {
        this.callbacks.onConnectionSuspended(cause);
    }
}
