/*
 * Sends one in-app polling request through the shared Volley queue and passes its reply to
 * InAppNotificationManager. The settings go to applyPollingSettings and each entry goes to
 * enqueueNotification. Both listeners run after run() returns. Each records the poll time in
 * EngagePreferences, except when no connection was made; pollIfDue uses that time to space out
 * polls. On a 401 the same instance is submitted again, so the activity and manager it holds
 * outlive the first attempt.
 */
package unnamed;

import android.app.Activity;
import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable that posts one poll request. A successful reply updates the stored polling settings and
 * queues the in-app notifications it carries. A 401 drops the token and submits the poll again.
 */
public final class PollingTask implements Runnable {

    /**
     * Serves as the context for preferences, the request body and the request queue.
     */
    public final Activity activity;
    public final InAppNotificationManager inAppNotificationManager;

    public PollingTask(final InAppNotificationManager inAppNotificationManager, Activity activity) {
        this.activity = activity;
        this.inAppNotificationManager = inAppNotificationManager;
    }

    @Override
    public void run() {
        final BaseRequest pollRequestBody = new BaseRequest(activity);
        // Keeps only the part before the first '-', so "abc-def" becomes "abc". An endpoint
        // without '-' is unchanged.
        pollRequestBody.endpoint = pollRequestBody.endpoint.split("-")[0];
        String.format(Locale.US, "Polling for InAppNotifications JSON=%s", pollRequestBody.toJson());
        final JsonObjectRequest pollRequest = new JsonObjectRequest(Request.Method.POST, ChannelDefaults.POLLING_URL, pollRequestBody.toJson(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        String.format(Locale.US, "In app notification response JSON=%s", response);
                        final Activity context = activity;
                        // Recorded before any parsing, so a null, failed or unexpected reply still
                        // postpones the next poll.
                        EngagePreferences.getInstance(context).updateLastPolledDate();
                        if (response == null) {
                            return;
                        }
                        try {
                            final int statusCode = response.getInt("statusCode");
                            // Only 200 and 202 are acted on. Other codes in the body are ignored.
                            switch (statusCode) {
                                case 200:
                                case 202:
                                    final InAppPollingConfig config = InAppPollingConfig.parse(response);
                                    if (config != null) {
                                        InAppNotificationManager.applyPollingSettings(context, config);
                                    }
                                    JSONArray notifications = response.optJSONArray("inAppNotifications");
                                    // A missing array skips the loop. A JSONException from one
                                    // entry ends the loop, so the remaining entries are not
                                    // queued.
                                    for (int i = 0; notifications != null && i < notifications.length(); i++) {
                                        inAppNotificationManager.enqueueNotification(context, InAppNotification.parse(notifications.getJSONObject(i)));
                                    }
                                    break;

                                default: break;
                            }
                        } catch (final JSONException ex) {
                            String.format(Locale.US, "Error processing InAppResponse JSON=%s", response);
                            Log.w("ENGAGE-InAppNotifSvc", "Error processing InAppResponse");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // With no connection the poll date stays unchanged, so the next activity resume
                // tries again.
                if (error instanceof NoConnectionError) {
                    return;
                }
                EngagePreferences.getInstance(activity).updateLastPolledDate();
                if (error == null || error.networkResponse == null) {
                    return;
                }
                String.format(Locale.US, "Error polling in app notifications. Response=%s", error.getMessage());
                Log.w("ENGAGE-InAppNotifSvc", "Error polling for in app notifications");

                //Unauthorized so let's reauthorize
                final int statusCode = error.networkResponse.statusCode;
                switch (statusCode) {
                    case 401:
                        EngagePreferences.getInstance(activity).removeKey("authToken");
                        EngageApp.Task queuedTask = new EngageApp.Task(PollingTask.this);
                        queuedTask.type = ChannelDefaults.RegistrationType.IN_APP_POLLING;
                        EngageApp.submitTask(queuedTask);
                        break;
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                final Map<String, String> map = new HashMap<>();
                map.put("Authorization",
                        String.format("%s %s", EngagePreferences.getInstance(activity).getAuthToken().tokenType,
                                EngagePreferences.getInstance(activity).getAuthToken().token));
                return map;
            }
        };
        // Retries follow the shared policy from EngageUtil.
        pollRequest.setRetryPolicy(EngageUtil.createRetryPolicy());

        RequestQueueHolder.getInstance(activity).getRequestQueue().add(pollRequest);
    }
}
