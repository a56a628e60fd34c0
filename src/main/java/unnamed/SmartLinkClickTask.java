/*
 * Sends one POST of a SmartLink click payload to ChannelDefaults.trackingUrl through the shared
 * Volley queue, using headers from EngageUtil and a long retry policy. A response whose JSON
 * statusCode is 200 counts as tracked, and any other response is only logged. If an error carries
 * an HTTP 401 and retried is still false, the stored "authToken" is deleted and this same task is
 * submitted again as a SMARTLINK task, so the next run builds a new request. Connection errors,
 * timeouts and errors without a network response are only logged.
 */
package unnamed;

import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts one click-tracking request. On a first 401 it drops the auth token and enqueues itself
 * again.
 */
final class SmartLinkClickTask implements Runnable {
    private final SmartLinkImpl smartLinkImpl;
    private final SmartLink smartLink;
    private final ChannelDefaults.Channel channel;
    private final ChannelDefaults.Action action;
    private final Runnable self;
    /** Set once the click has been re-enqueued after a 401; a second 401 is not retried. */
    private boolean retried;

    SmartLinkClickTask(SmartLinkImpl smartLinkImpl, SmartLink smartLink, ChannelDefaults.Channel channel, ChannelDefaults.Action action) {
        // Inside the anonymous error listener, "this" means the listener, so this field is what
        // lets that listener resubmit the task.
        this.self = this;
        this.smartLinkImpl = smartLinkImpl;
        this.smartLink = smartLink;
        this.channel = channel;
        this.action = action;
    }

    @Override
    public void run() {
        RequestQueue queue = RequestQueueHolder.getInstance(SmartLinkImpl.getContext(smartLinkImpl)).getRequestQueue();

        // The payload object is built once per run, but buildPayload is called again for each log
        // message.
        final SmartLinkRequest payload = new SmartLinkRequest(SmartLinkImpl.getContext(smartLinkImpl), smartLink, channel, action);
        // Make request to track smartlink
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, ChannelDefaults.trackingUrl,
                payload.buildPayload(SmartLinkImpl.getContext(smartLinkImpl)),
                new Response.Listener() {
                    @Override
                    public void onResponse(Object object) {
                        JSONObject trackResponse = (JSONObject) object;
                        // Log the response
                        Log.i("ENGAGE-SmartLinkImpl", "SmartLink click request processed");
                        // Success is judged by the statusCode field in the JSON body, not by the
                        // HTTP status, and a missing field reads as 0, which is treated as an
                        // error.
                        if (trackResponse.optInt("statusCode", 0) == 200) {
                            Log.i("ENGAGE-SmartLinkImpl", "SmartLink Click tracked successfully");
                            String.format(Locale.US, "SmartLink Click: %s tracked successfully",
                                    payload.buildPayload(SmartLinkImpl.getContext(smartLinkImpl)));
                            return;
                        }
                        Log.i("ENGAGE-SmartLinkImpl", "Error tracking SmartLink Click");
                        String.format(Locale.US, "Error tracking SmartLink Click - %s, Response: %s",
                                payload.buildPayload(SmartLinkImpl.getContext(smartLinkImpl)), trackResponse);
                    }
                },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Log the response
                Log.w("ENGAGE-SmartLinkImpl", String.format(Locale.US, "Tracking SmartLink click failed: %s",
                        new Object[]{error.getMessage()}));
                // Only errors that carry a network response go on to the 401 check.
                if (!(error instanceof NoConnectionError) && !(error instanceof TimeoutError)) {
                    if (error != null) {
                        if (error.networkResponse != null) {
                            Log.i("ENGAGE-SmartLinkImpl", "Error tracking SmartLink Click");
                            String.format(Locale.US, "Error tracking SmartLink Click - %s, Error: %s",
                                    payload.buildPayload(SmartLinkImpl.getContext(smartLinkImpl)), error.getMessage());
                            // Authentication failure
                            if (error.networkResponse.statusCode == 401 && !retried) {
                                // The same instance runs again, so setting the flag before
                                // resubmitting carries it into the second run and stops that run
                                // from retrying.
                                retried = true;
                                // Remove invalid auth token
                                EngagePreferences.getInstance(SmartLinkImpl.getContext(smartLinkImpl)).removeKey("authToken");
                                // Re-try tracking the click on smartlink using a new authToken
                                EngageApp.Task task = new EngageApp.Task(self);
                                // Same type as the first attempt; this happens once per task.
                                task.type = ChannelDefaults.RegistrationType.SMARTLINK;
                                // The rerun calls run again, which creates a new request, and its
                                // headers are fetched only after the token has been removed.
                                EngageApp.submitTask(task);
                            }
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Volley asks for the headers when it sends the request, so they reflect the
                // preferences at that moment.
                return EngageUtil.getRequestHeaders(SmartLinkImpl.getContext(smartLinkImpl));
            }
        };

        // Set the retry policy
        request.setRetryPolicy(EngageUtil.createLongRetryPolicy());

        // Add requests to queue.
        queue.add(request);
    }
}
