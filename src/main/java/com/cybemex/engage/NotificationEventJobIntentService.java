/*
 * Delivers notification delivery events, and retries them, on a background job thread. enqueueSend
 * turns a DeliveryEvent into a JSON string extra, while enqueueRetry sends only the action, and
 * both use one job id. onHandleWork reads the action and passes either the rebuilt event or a
 * retry request to a new NotificationSinkImpl.
 */
package com.cybemex.engage;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseJobIntentService;
import unnamed.DeliveryEvent;
import unnamed.NotificationSink;
import unnamed.NotificationSinkImpl;

public class NotificationEventJobIntentService extends BaseJobIntentService {
    /**
     * The enqueue methods and the handler both compare against these fields, so changing a value
     * changes both sides together.
     */
    public static String actionRetry = "retry";
    public static String actionSend = "send";

    @Override
    public void onDestroy() {
        super.onDestroy();
        Object[] objArr = new Object[1];
        objArr[0] = Integer.valueOf(1002);
        String.format(Locale.US, "Finalizing Notification Event Job Id=%d", objArr);
    }

    public static void enqueueSend(Context appContext, DeliveryEvent event) {
        String action = actionSend;
        Intent workIntent = new Intent();
        workIntent.putExtra("action", action);
        // The event travels as JSON text because an Intent holds only simple extras; onHandleWork
        // rebuilds it with DeliveryEvent.fromJson.
        workIntent.putExtra("notification_event", event.toJson().toString());
        BaseJobIntentService.enqueueWork(appContext, NotificationEventJobIntentService.class, 1002, workIntent);
        String.format(Locale.US, "Enqueuing Notification Event Job Id=%d, Action=%s", new Object[]{Integer.valueOf(1002), actionSend});
    }

    public static void enqueueRetry(Context appContext) {
        String action = actionRetry;
        Intent workIntent = new Intent();
        workIntent.putExtra("action", action);
        BaseJobIntentService.enqueueWork(appContext, NotificationEventJobIntentService.class, 1002, workIntent);
        String.format(Locale.US, "Enqueuing Notification Event Job Id=%d, Action=%s", new Object[]{Integer.valueOf(1002), action});
    }

    @Override
    public void onHandleWork(Intent workIntent) {
        // Renames the current worker thread for the rest of this job.
        Thread.currentThread().setName("DRJobContext");
        String action = workIntent.getStringExtra("action");
        String.format(Locale.US, "Starting Notification Event Job Id=%d, Action=%s", new Object[]{Integer.valueOf(1002), action});
        NotificationSink sink = new NotificationSinkImpl();
        if (actionSend.equals(action)) {
            try {
                sink.deliver(this, DeliveryEvent.fromJson(this, new JSONObject(workIntent.getStringExtra("notification_event"))));
            } catch (JSONException e) {
                Log.e("ENG-NotEvtJobIntService", "Error parsing NotificationEvent", e);
            }
        } else if (actionRetry.equals(action)) {
            // A retry carries no payload; only this service's context is passed to the sink.
            sink.retry(this);
        } else {
            // Any other action, including a missing one, does no delivery work.
            String.format(Locale.US, "Notification Event Job Id=%s started with invalid Action=%s", new Object[]{Integer.valueOf(1002), action});
        }
    }
}
