/*
 * Reads in-app polling settings from configuration JSON after the base response parse, with a
 * default for each missing field.
 */
package unnamed;

import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

public class InAppPollingConfig extends EngageBaseResponse {
    public boolean pollingEnabled;
    public int pollingInterval; // default 259200
    public int pollingDelay; // default -1

    public int getPollingDelay() {
        return pollingDelay;
    }

    public int getPollingInterval() {
        return pollingInterval;
    }

    public boolean isPollingEnabled() {
        return pollingEnabled;
    }

    public static InAppPollingConfig parse(JSONObject inAppConfigJson) {
        InAppPollingConfig model =
                (InAppPollingConfig) EngageBaseResponse.parse(inAppConfigJson, InAppPollingConfig.class);

        // If the base parse returns null, none of the polling fields are read and null is
        // returned.
        if (model == null) {
            return model;
        }
        try {
            // optBoolean and optInt fall back to their defaults when a key is missing or cannot be
            // coerced, so polling stays on unless the JSON turns it off.
            model.pollingEnabled = inAppConfigJson.optBoolean(
                    "pollingEnabled",
                    true
            );
            // 24 * 60 * 60 * 3 = 259200, the number of seconds in three days.
            model.pollingInterval = inAppConfigJson.optInt(
                    "pollingInterval",
                    24 * 60 * 60 * 3
            );
            model.pollingDelay = inAppConfigJson.optInt(
                    "pollingDelay",
                    -1
            );
        } catch (Exception ex) {
            String.format(Locale.US, "Error parsing InAppNotification Response=%s", inAppConfigJson);
            Log.w("ENGAGE-InAppNotifResp", "Error parsing InAppNotification response");
        }
        return model;
    }

}
