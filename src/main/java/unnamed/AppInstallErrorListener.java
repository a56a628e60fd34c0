/*
 * Handles a failed app-install POST sent by AppInstallTask. It first marks the pending smart link
 * as processed, then either saves the request for a later attempt through
 * AppInstallTracker.handleFailedRequest or, on an HTTP 401, clears the stored auth token and
 * submits the task again.
 */
package unnamed;

import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.Locale;

public final class AppInstallErrorListener implements Response.ErrorListener {

    public final AppInstallTask task;
    /**
     * Run again after a 401; AppInstallTask passes itself here, so the same request object is
     * resent.
     */
    public final Runnable runnable;

    public AppInstallErrorListener(AppInstallTask task, Runnable runnable) {
        this.task = task;
        this.runnable = runnable;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        String.format(Locale.US, "Error tracking App Install Request=%s", task.request.toJson());
        Log.i("ENGAGE-AppInstallServic", "Error tracking App Install Request");
        // Set before the error is classified, so every failure path leaves the flag true.
        EngagePreferences.getInstance(task.tracker.context).setBoolean("processedPendingSmartLink", true);

        // Connection and timeout errors carry no HTTP status, so they skip the 401 check and go
        // straight to the retry store.
        if (error instanceof NoConnectionError
                || error instanceof TimeoutError) {
            AppInstallTracker.handleFailedRequest(task.tracker, task.request);
            return;
        }

        // An error without a networkResponse falls through to the retry store below.
        if (error != null && error.networkResponse != null) {
            Log.i("ENGAGE-AppInstallServic", String.format(Locale.US,
                    "Error sending App Install Request=%s, Error=%s", task.request.transactionId, error.toString()));

            // On 401 drop the stored auth token and queue the request again.
            if (error.networkResponse.statusCode == 401) {
                EngagePreferences.getInstance(task.tracker.context).removeKey("authToken");

                // This path does not call handleFailedRequest, so the request's retry count is not
                // raised for a 401.
                final EngageApp.Task queuedTask = new EngageApp.Task(runnable);
                queuedTask.type = ChannelDefaults.RegistrationType.APP_INSTALL;
                EngageApp.submitTask(queuedTask);
                return;
            }
        }
        // Reached for every other error: the request is saved for retry.
        AppInstallTracker.handleFailedRequest(task.tracker, task.request);
    }
}
