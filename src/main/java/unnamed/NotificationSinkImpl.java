/*
 * Sends each notification delivery receipt as an authorized JSON POST and keeps failed receipts in
 * a stored retry queue. attach hands the event to NotificationEventJobIntentService, and deliver,
 * run on the "DRJobContext" thread, wraps it in a DeliveryReceiptTask submitted through EngageApp.
 * The task puts a request on the shared Volley queue, and its listeners call enqueueRetry on a
 * connection error, timeout, error without a response, or a reply whose statusCode field is not
 * 200. The retry queue is one JSON object under the "eventQueue" preference, read by loadQueue and
 * rewritten in full by enqueueRetry. retry replays every queued receipt and then clears that key.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cybemex.engage.NotificationEventJobIntentService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends notification delivery receipts and keeps failed ones in a stored retry queue.
 */
public final class NotificationSinkImpl implements NotificationSink {

    @Override
    public void attach(Context context, DeliveryEvent eventPayload) {
        String.format("Queuing DR Key=%s", eventPayload.getKey());
        NotificationEventJobIntentService.enqueueSend(context, eventPayload);
    }

    /**
     * Sending is refused on any other thread, so callers reach this through attach and the job
     * service rather than calling it directly.
     */
    @Override
    public void deliver(Context context, DeliveryEvent eventPayload) {
        // Only the job service thread may send delivery receipts
        if (!"DRJobContext".equals(Thread.currentThread().getName())) {
            Log.e("ENGAGE-NotifEventImpl", "Notification events can only be send from a JobIntentService");
            throw new RuntimeException("Notification events can only be send from a JobIntentService");
        } else {
            String.format("Sending DR Key=%s", eventPayload.getKey());
            dispatchDeliveryReceipt(context, eventPayload);
        }
    }

    /**
     * Both first sends and retries go through here, so every receipt attempt runs as a fresh
     * DeliveryReceiptTask.
     */
    public void dispatchDeliveryReceipt(Context context, DeliveryEvent eventPayload) {
        // The task is tagged DELIVERY_RECEIPT and submitted with EngageApp.submitTask.
        EngageApp.Task queuedTask = new EngageApp.Task(new DeliveryReceiptTask(this, context, eventPayload));
        queuedTask.type = ChannelDefaults.RegistrationType.DELIVERY_RECEIPT;
        EngageApp.submitTask(queuedTask);
    }

    /**
     * The stored key is removed after dispatching, not after success; receipts that fail again are
     * written back by the listeners through enqueueRetry.
     */
    @Override
    public void retry(Context context) {
        Map<String, DeliveryEvent> eventQueue = loadQueue(context);
        if (eventQueue.size() > 0) {
            ArrayList<String> keys = new ArrayList(eventQueue.keySet());

            while (keys.size() > 0) {
                String key = keys.get(0);
                DeliveryEvent eventPayload = eventQueue.get(key);
                String.format("Retrying DR=%s", key);
                // The retry time is stamped before dispatch, so it travels in the JSON body sent
                // with this attempt.
                eventPayload.lastRetryTime = EngageUtil.getLocalTime();
                dispatchDeliveryReceipt(context, eventPayload);
                keys.remove(0);
                eventQueue.remove(key);
            }

            EngagePreferences.getInstance(context).removeKey("eventQueue");
        }
    }

    /**
     * The check runs before the increment, so counts 0 to 5 are stored and a receipt is dropped
     * once its count is 6; for example, one arriving with count 5 is saved as 6 and dropped on its
     * next failure.
     */
    public static void enqueueRetry(Context context, DeliveryEvent eventPayload) {
        if (eventPayload.retryCount <= 5) {
            ++eventPayload.retryCount;
            Map<String, DeliveryEvent> eventQueue = loadQueue(context);
            String key = eventPayload.getKey();
            // On a duplicate key the stored entry is kept, though the passed event's count has
            // already been raised.
            if (!eventQueue.containsKey(key)) {
                eventQueue.put(key, eventPayload);
            } else {
                String.format(Locale.US, "DR: %s already exists in retry queue. Not adding to retry queue", key);
            }

            // The whole map is serialized again and overwrites the stored string, so this
            // preference always holds the complete queue.
            JSONObject jsonObject = new JSONObject();
            Iterator iterator = eventQueue.keySet().iterator();

            while (iterator.hasNext()) {
                String queuedKey = (String) iterator.next();

                try {
                    jsonObject.put(queuedKey, eventQueue.get(queuedKey).toJson());
                } catch (Exception e) {
                    Log.e("ENGAGE-NotifEventImpl", "Error adding DR to the queue", e);
                }
            }
            EngagePreferences.getInstance(context);
            EngagePreferences.getInstance(context).putStringAsync("eventQueue", jsonObject.toString());
        } else {
            String.format("DR: %s has already been retried 5 times. Dropping DR", eventPayload.getKey());
        }

    }

    /**
     * Returns a new mutable map that callers may change and write back; an empty preference or any
     * parse failure gives an empty map.
     */
    public static Map<String, DeliveryEvent> loadQueue(Context context) {
        Map<String, DeliveryEvent> eventQueue = new HashMap();
        EngagePreferences.getInstance(context);
        if (!TextUtils.isEmpty(EngagePreferences.getInstance(context).getStringOrEmpty("eventQueue"))) {
            try {
                EngagePreferences.getInstance(context);
                String eventQueueStr = EngagePreferences.getInstance(context).getStringOrEmpty("eventQueue");
                JSONObject jsonObject = new JSONObject(eventQueueStr);

                for (int i = 0; i < jsonObject.names().length(); ++i) {
                    // Map keys come from each rebuilt event's getKey, not from the JSON names, so
                    // they match the keys enqueueRetry checks for duplicates.
                    DeliveryEvent eventPayload = DeliveryEvent.fromJson(context, jsonObject.getJSONObject(jsonObject.names().getString(i)));
                    eventQueue.put(eventPayload.getKey(), eventPayload);
                }
                return eventQueue;
            } catch (Exception e) {
                Log.e("ENGAGE-NotifEventImpl", "Error getting failed DR from queue ", e);
            }
        }

        return new HashMap();
    }

    private static final class DeliveryReceiptTask implements Runnable {
        private final Context context;
        private final DeliveryEvent event;

        DeliveryReceiptTask(final NotificationSinkImpl notificationSink, Context appContext, final DeliveryEvent eventPayload) {
            this.context = appContext;
            this.event = eventPayload;
        }

        @Override
        public void run() {
            // Runs on the thread EngageApp.submitTask uses, but only queues the request; Volley
            // performs the POST and calls the listeners later.
            RequestQueue requestQueue = RequestQueueHolder.getInstance(this.context).getRequestQueue();
            // The task itself is passed as the error listener's runnable, so on a 401 the same
            // task can be submitted again unchanged.
            DeliveryReceiptRequest jsonObjectRequest = new DeliveryReceiptRequest(this, ChannelDefaults.HANDLER_2, this.event.toJson(), new DeliveryReceiptSuccessListener(this), new DeliveryReceiptErrorListener(this, this));
            String.format("Sending DR - URL: %s, Request=%s", ChannelDefaults.HANDLER_2, this.event.toJson());
            // Volley's own resends under this policy happen inside one request, before the error
            // listener sees a final failure.
            jsonObjectRequest.setRetryPolicy(EngageUtil.createLongRetryPolicy());
            requestQueue.add(jsonObjectRequest);
        }
    }

    private static final class DeliveryReceiptRequest extends JsonObjectRequest {
        private final DeliveryReceiptTask task;

        DeliveryReceiptRequest(final DeliveryReceiptTask deliveryReceiptTask, String url, JSONObject requestBody, Listener<JSONObject> listener, ErrorListener errorListener) {
            super(Request.Method.POST, url, requestBody, listener, errorListener);
            this.task = deliveryReceiptTask;
        }

        /**
         * Headers are built on every call from the current stored token, so a token saved after a
         * 401 is used by the next attempt.
         */
        @Override
        public Map<String, String> getHeaders() {
            HashMap headers = new HashMap();
            // The value is the token type and token joined by one space, for example "Bearer abc".
            headers.put("Authorization", String.format("%s %s", EngagePreferences.getInstance(task.context).getAuthToken().tokenType, EngagePreferences.getInstance(task.context).getAuthToken().token));
            headers.put("User-Agent", WebSettings.getDefaultUserAgent(task.context));
            headers.put("Accept-Language", EngageUtil.getLocaleString());
            return headers;
        }
    }

    private static final class DeliveryReceiptErrorListener implements ErrorListener {
        final DeliveryReceiptTask task;

        private final Runnable runnable;

        DeliveryReceiptErrorListener(DeliveryReceiptTask task, Runnable runnable) {
            this.task = task;
            this.runnable = runnable;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.w("ENGAGE-NotifEventImpl", String.format(Locale.US, "Delivery Receipt failed Error=%s", error.getMessage()));
            // Connection and timeout errors go to the stored queue, since retry will send them
            // again later.
            if (!(error instanceof NoConnectionError) && !(error instanceof TimeoutError)) {
                // An error with no HTTP response is also queued for retry; one with a response is
                // handled only for status 401, and other status codes are not queued.
                if (error != null && error.networkResponse != null) {
                    String.format("Error sending DR Error=%s", error.toString());
                    // Unauthorized: drop the stored token and send the receipt again
                    if (error.networkResponse.statusCode == 401) {
                        // Removing the stored token before resubmitting lets the next attempt run
                        // with a newly obtained token; this path does not raise the event's retry
                        // count.
                        EngagePreferences.getInstance(task.context).removeKey("authToken");
                        EngageApp.Task queuedTask = new EngageApp.Task(this.runnable);
                        queuedTask.type = ChannelDefaults.RegistrationType.DELIVERY_RECEIPT;
                        EngageApp.submitTask(queuedTask);
                    }

                } else {
                    enqueueRetry(task.context, task.event);
                }
            } else {
                enqueueRetry(task.context, task.event);
            }
        }
    }

    private static final class DeliveryReceiptSuccessListener implements Listener<JSONObject> {
        private final DeliveryReceiptTask task;

        DeliveryReceiptSuccessListener(DeliveryReceiptTask task) {
            this.task = task;
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // optInt gives 0 when the body has no statusCode field, so such a reply is queued
                // for retry as well.
                if (response.optInt("statusCode") == 200) {
                    String.format("DR sent successfully: %s", response);
                } else {
                    enqueueRetry(task.context, task.event);
                }
            } catch (Exception e) {
                // An exception from reading the response or from queuing is logged here, and the
                // receipt is not queued by this listener.
                Log.e("ENGAGE-NotifEventImpl", "Error sending DR", e);
            }
        }
    }
}
