/*
 * Callback for analytics events: onEvent gets a named event with a Bundle of parameters,
 * onEventValue a single value, both tagged with an origin.
 */
package unnamed;

import android.os.Bundle;

import com.google.android.gms.common.annotation.KeepForSdk;

public interface AnalyticsEventListener {
    @KeepForSdk
    void onEvent(String origin, String eventName, Bundle params);

    @KeepForSdk
    void onEventValue(String origin, String eventName, Object value);
}
