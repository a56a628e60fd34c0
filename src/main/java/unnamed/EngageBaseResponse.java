/*
 * Holds the transaction id, status code and status message common to service responses, filled
 * from JSON by a factory that creates the requested subclass.
 */
package unnamed;

import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

public class EngageBaseResponse {

    public String transactionId;

    public int statusCode;

    public String statusMessage;

    public EngageBaseResponse()
    {
    }

    /**
     * Creates the subclass through its public no-argument constructor and then copies the three
     * shared keys. Missing keys give an empty string or 0. If the instance cannot be created, the
     * warning is logged and null is returned.
     */
    public static EngageBaseResponse parse(JSONObject json, Class<? extends EngageBaseResponse> type) {
        EngageBaseResponse response = null;

        try {
            response = type.newInstance();
            response.transactionId = json.optString("transactionId");
            response.statusCode = json.optInt("statusCode");
            response.statusMessage = json.optString("statusMessage");

            String.format(Locale.US, "%s, Type=%s", response, type.getName());
        }
        catch (Exception e) {
            String.format(Locale.US, "Error parsing BaseResponse JSON=%s", json);
            Log.w("ENGAGE-BaseResponse", "Error parsing BaseResponse");
        }

        return response;
    }


    @Override
    public String toString() {
        return String.format(Locale.US, "TransactionId=%s, StatusCode=%d, StatusMessage=%s", this.transactionId, this.statusCode, this.statusMessage);
    }
}
