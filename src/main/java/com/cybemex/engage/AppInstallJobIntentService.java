/*
 * Queues install and app-update tracking as background work and runs it later on the job thread.
 * Each enqueue method packs an action name and flags into an Intent under the same job id, and
 * onHandleWork reads the action back and calls the matching method of a new AppInstallTracker. The
 * caller's callback never travels in the Intent. Only whether one was given is stored, and the
 * listener is fetched from EngageApp when the work runs.
 */
package com.cybemex.engage;

import android.content.Context;
import android.content.Intent;

import java.util.Locale;

import unnamed.AppInstallCallback;
import unnamed.AppInstallTracker;
import unnamed.BaseJobIntentService;
import unnamed.EngageApp;
import unnamed.EngageJobIntentService;
import unnamed.EngageListener;

public class AppInstallJobIntentService extends EngageJobIntentService {
    @Override
    public void onDestroy() {
        super.onDestroy();
        Object[] objArr = new Object[1];
        objArr[0] = Integer.valueOf(1003);
        String.format(Locale.US, "Finalizing App InstallEvent Job Id=%d", objArr);
    }

    public static void enqueueInstall(Context appContext, AppInstallCallback callback) {
        Intent workIntent = new Intent();
        workIntent.putExtra("action", "trackInstall");
        // Only a boolean is stored, because the callback object can't be put in an Intent extra; a
        // null callback means no listener is fetched later.
        workIntent.putExtra("invokeCallback", callback != null);
        BaseJobIntentService.enqueueWork(appContext, AppInstallJobIntentService.class, 1003, workIntent);
        String.format(Locale.US, "Enqueuing App Install Job Id=%d, Action=%s", new Object[]{Integer.valueOf(1003), "trackInstall"});
    }

    public static void enqueueAppUpdate(Context appContext, AppInstallCallback callback, boolean checkPendingSmartLink) {
        Intent workIntent = new Intent();
        workIntent.putExtra("action", "trackAppUpdate");
        workIntent.putExtra("invokeCallback", callback != null);
        // Read back with a default of true, so work queued without this extra still checks for a
        // pending smart link.
        workIntent.putExtra("checkPendingSmartLink", checkPendingSmartLink);
        BaseJobIntentService.enqueueWork(appContext, AppInstallJobIntentService.class, 1003, workIntent);
        String.format(Locale.US, "Enqueuing App Install Job Id=%d, Action=%s", new Object[]{Integer.valueOf(1003), "trackAppUpdate"});
    }

    @Override
    public void onHandleWork(Intent workIntent) {
        String action = workIntent.getStringExtra("action");
        String.format(Locale.US, "Starting App Install Job Id=%d, Action=%s", new Object[]{Integer.valueOf(1003), action});
        AppInstallCallback callback = null;
        EngageListener handler = new AppInstallTracker(this);
        // A missing extra counts as false, which leaves callback null for the tracker call.
        if (workIntent.getBooleanExtra("invokeCallback", false)) {
            callback = EngageApp.getListener();
        }
        if ("trackAppUpdate".equals(action)) {
            handler.trackAppUpdate(callback, workIntent.getBooleanExtra("checkPendingSmartLink", true));
        } else if ("trackInstall".equals(action)) {
            handler.trackAppInstall(callback);
        } else {
            // Any other action, including a missing one, runs no tracking at all.
            String.format(Locale.US, "App Install Job Id=%s started with invalid Action=%s", new Object[]{Integer.valueOf(1003), action});
        }
    }
}
