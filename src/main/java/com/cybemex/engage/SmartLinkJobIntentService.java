/*
 * Runs smart-link work in the background. That work is either processing the install referrer for
 * a pending smart link or tracking a deferred deep link. The two enqueue methods put an action
 * name and its data into an Intent under one job id, and onHandleWork reads the action back and
 * calls a new SmartLinkImpl. Only a flag says whether a callback was given, and the listener
 * itself comes from EngageApp when the job runs.
 */
package com.cybemex.engage;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;

import unnamed.AppInstallCallback;
import unnamed.BaseJobIntentService;
import unnamed.EngageApp;
import unnamed.EngageJobIntentService;
import unnamed.SmartLink;
import unnamed.SmartLinkHandler;
import unnamed.SmartLinkImpl;

public class SmartLinkJobIntentService extends EngageJobIntentService {
    @Override
    public void onDestroy() {
        super.onDestroy();
        Object[] objArr = new Object[1];
        objArr[0] = Integer.valueOf(1001);
        String.format(Locale.US, "Finalizing SmartLink Job Id=%d", objArr);
    }

    public static void enqueuePendingSmartLink(Context appContext, AppInstallCallback appInstallCallback) {
        Intent workIntent = new Intent();
        workIntent.putExtra("action", "pendingSmartLink");
        // A null callback stores false, so the job later passes a null callback to the referrer
        // processing.
        workIntent.putExtra("invokeCallback", appInstallCallback != null);
        BaseJobIntentService.enqueueWork(appContext, SmartLinkJobIntentService.class, 1001, workIntent);
        String.format(Locale.US, "Enqueuing SmartLink Job Id=%d, Action=%s", new Object[]{Integer.valueOf(1001), "pendingSmartLink"});
    }

    public static void enqueueDeferredDeeplink(Context appContext, SmartLink smartLink) {
        Intent workIntent = new Intent();
        workIntent.putExtra("action", "trackDeferredDeeplink");
        // The smart link travels as a JSON string and is rebuilt with SmartLink.parse.
        workIntent.putExtra("smartLink", smartLink.toJson().toString());
        BaseJobIntentService.enqueueWork(appContext, SmartLinkJobIntentService.class, 1001, workIntent);
        String.format(Locale.US, "Enqueuing SmartLink Job Id=%d, Action=%s", new Object[]{Integer.valueOf(1001), "trackDeferredDeeplink"});
    }

    @Override
    public void onHandleWork(Intent workIntent) {
        String action = workIntent.getStringExtra("action");
        SmartLinkHandler handler = new SmartLinkImpl(this);
        String.format(Locale.US, "Starting SmartLink Job Id=%d, Action=%s", new Object[]{Integer.valueOf(1001), action});
        if ("pendingSmartLink".equals(action)) {
            AppInstallCallback appInstallCallback;
            // A missing extra counts as false, so no listener is fetched.
            if (workIntent.getBooleanExtra("invokeCallback", false)) {
                appInstallCallback = EngageApp.getListener();
            } else {
                appInstallCallback = null;
            }
            handler.processInstallReferrer(appInstallCallback);
        } else if ("trackDeferredDeeplink".equals(action)) {
            try {
                handler.handleSmartLink(SmartLink.parse(workIntent.getStringExtra("smartLink")));
            } catch (JSONException e) {
                // A smart link that fails to parse is logged and not tracked, and the job simply
                // ends.
                Log.e("ENG-SmLnkJobIntService", "Error tracking deferred deeplink. Unable to parse SmartLink", e);
            }
        } else {
            // Any other action, including a missing one, leads to no smart-link work.
            String.format(Locale.US, "SmartLink Job Id=%s started with invalid Action=%s", new Object[]{Integer.valueOf(1001), action});
        }
    }
}
