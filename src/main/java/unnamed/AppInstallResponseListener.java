/*
 * Handles the server's JSON reply to an app-install POST. A body status of 200 stores the tracked
 * app version, delivers and saves any returned smart link, and updates the first-install
 * transaction id and referrer user id. Any other status stores the request for a later attempt
 * through AppInstallTracker.handleFailedRequest. Whatever the outcome, including an exception,
 * processedPendingSmartLink is set to true at the end.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.cybemex.engage.SmartLinkJobIntentService;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public final class AppInstallResponseListener implements Response.Listener {
    public final AppInstallTask task;


    public AppInstallResponseListener(AppInstallTask task) {
        this.task = task;
    }

    @Override
    public final void onResponse(Object response) {
        JSONObject responseJson = (JSONObject) response;
        String.format(Locale.US, "App Install request completed Response=%s", responseJson);

        try {
            // The status comes from the JSON body, not the HTTP response; optInt gives 0 when the
            // field is absent, so such a body takes the failure branch.
            if (responseJson.optInt("statusCode") == 200) {
                // Remember the app version that was tracked.
                EngagePreferences.getInstance(task.tracker.context).putStringAsync("trackedAppVersion", task.request.appVersion);

                if (responseJson.has("smartLink")) {
                    // Only callback delivery depends on a callback; the smart link JSON is still
                    // saved below when callback is null, as for update requests.
                    if (task.callback != null) {
                        SmartLink smartLink = new SmartLink(responseJson.getJSONObject("smartLink"),null);
                        // A smart link with an empty id is reported to the callback as a
                        // SERVER_ERROR, and the cached install record is left as it is.
                        if(!TextUtils.isEmpty(smartLink.getId())) {
                            AppInstallTracker.updateCachedSmartLink(task.tracker, smartLink);
                            task.callback.onResult(smartLink,null);
                            SmartLinkJobIntentService.enqueueDeferredDeeplink(task.tracker.context, smartLink);
                        } else {
                            task.callback.onResult(null,
                                    new SmartLinkError(SmartLinkError.ErrorType.SERVER_ERROR, "Error retrieving pending SmartLinK",null));
                        }
                    }

                    EngagePreferences.getInstance(task.tracker.context).saveFirstSmartLink(responseJson.getJSONObject("smartLink").toString());

                    String transactionId = responseJson.optString("transactionId", null);
                    // Only a non-null id that differs from the sent one replaces the stored value;
                    // a missing or identical id keeps it.
                    if (!task.request.transactionId.equals(transactionId) && transactionId!=null) {
                        String.format(Locale.US, "Updating %s from OldTransactionId=%s to NewTransactionId=%s",
                                "firstInstallTransactionId", task.request.transactionId, transactionId);
                        EngagePreferences.getInstance(task.tracker.context).putStringAsync("firstInstallTransactionId",transactionId);
                    }
                } else {
                    // With no smart link in the reply, the stored install record is handed on
                    // unchanged.
                    AppInstallTracker.updateCachedSmartLink(task.tracker, null);

                }
                if (responseJson.has("referrerUserId")) {
                    String referrerUserId = responseJson.getString("referrerUserId");
                    // UUID.fromString throws on a value not in UUID form; the catch below absorbs
                    // it, so the success log is skipped while the writes made above stay.
                    EngagePreferences.getInstance(task.tracker.context).saveReferrerUserId(UUID.fromString(referrerUserId));
                }
                Log.i("ENGAGE-AppInstallServic", String.format(Locale.US,
                        "App Install tracked successfully: %s", task.request.transactionId));
                String.format(Locale.US,
                        "App Install tracked successfully Request=%s ", responseJson);
            } else {
                // The request was not successful, so keep it for a retry.
                AppInstallTracker.handleFailedRequest(task.tracker, task.request);
            }
        } catch (Exception e) {
            // Parsing or UUID errors are only logged here; unlike a non-200 status, this path does
            // not store the request for another attempt.
            Log.e("ENGAGE-AppInstallServic", "Error sending App Install Request", e);
        }
        // Runs after success, failure and caught exceptions alike.
        EngagePreferences.getInstance(task.tracker.context).setBoolean("processedPendingSmartLink",true);
    }
}
