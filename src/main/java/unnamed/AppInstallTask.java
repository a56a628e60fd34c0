/*
 * Sends one tracked install or update request: each run builds a Volley POST with a response
 * listener and an error listener that both read this task's tracker, request and callback, then
 * adds it to the shared queue. Running the task again sends a new request for the same request
 * object.
 */
package unnamed;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.util.Locale;

public final class AppInstallTask implements Runnable {

    public final AppInstallTracker tracker;
    public final AppUpdateRequest request;
    /**
     * May be null; trackAppInstall passes null for update requests, so no result is reported for
     * them.
     */
    public final AppInstallCallback callback;

    public AppInstallTask(AppInstallTracker tracker,AppUpdateRequest request, AppInstallCallback callback) {
        this.tracker = tracker;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public final void run() {
        RequestQueue queue = RequestQueueHolder.getInstance(tracker.context).getRequestQueue();
        Request installJsonRequest = new AppInstallJsonRequest(this, ChannelDefaults.APP_INSTALL_URL, request.toJson(),
                new AppInstallResponseListener(this), new AppInstallErrorListener(this,this));
        String.format(Locale.US, "Sending App Install Request - URL: %s, Request: %s", ChannelDefaults.APP_INSTALL_URL, request.toJson());
        Log.i("ENGAGE-AppInstallServic", String.format(Locale.US, "Sending App Install Request: %s", request.transactionId));
        // The retry policy has to be set before the request is added to the queue.
        installJsonRequest.setRetryPolicy(EngageUtil.createLongRetryPolicy());
        queue.add(installJsonRequest);
    }
}
