/*
 * Handles a failed logout or deregistration request. Connection loss and timeouts only queue the
 * update for a later reset. HTTP 410 removes the user locally and broadcasts REMOVED, and 401
 * clears the token and resubmits retryTask. Every path except 410 queues the update through
 * queueFailedUpdate when the user has an id, and every HTTP failure other than 401 and 410 also
 * broadcasts FAILED.
 */
package unnamed;

import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.Locale;

import org.json.JSONObject;

public final class UpdateStateErrorListener implements Response.ErrorListener {

	public final UpdateStateTask task;
	public final JSONObject request;
	public final Runnable retryTask;

	public UpdateStateErrorListener(UpdateStateTask task, JSONObject request, Runnable retryTask) {
		this.task = task;
		this.request = request;
		this.retryTask = retryTask;
	}

	@Override
	public void onErrorResponse(final VolleyError error) {
		String.format(Locale.US, "Error updating user state Request=%s", request);
		Log.i("ENGAGE-RegistrationImpl", "Error updating user state");

		// Returns right after queueing, so connection loss and timeout never produce a FAILED
		// broadcast here.
		if (error instanceof NoConnectionError || error instanceof TimeoutError) {
			if (task.record.getUserId() != null) {
				RegistrationImpl.queueFailedUpdate(task.registration, task.record, task.event);
			}
			return;
		}

		if (error != null && error.networkResponse != null) {
			String.format("Error in deregister request : %s", error.getMessage());

			switch (error.networkResponse.statusCode) {
				// A 404 only logs here; it still broadcasts FAILED and is queued below.
				case 404:
					Log.i("ENGAGE-RegistrationImpl", "User Id not found for logout/deregister");
					break;

				case 401:
					// The token is removed before retryTask is resubmitted, and the update is also
					// queued below, so it can be sent both by the retry and by a later reset.
					EngagePreferences.getInstance(task.context).removeKey("authToken");

					final EngageApp.Task queuedTask = new EngageApp.Task(retryTask);
					queuedTask.type = ChannelDefaults.RegistrationType.REGISTRATION;
					EngageApp.submitTask(queuedTask);

					break;
				case 410:
					Log.w("ENGAGE-RegistrationImpl", "Engage user is no longer valid. Removing user");
					String.format(Locale.US,
							"Engage user Id=%s is no longer valid on the server. Removing user from the preferences", task.record.getUserId());
					RegistrationImpl.handleUserRemoved(task.context, task.record);
					EngagePreferences.getInstance(task.context).removeUser(task.record.getUserId());
					EngageUtil.broadcastRegistrationStatus(task.context, RegistrationStatus.REMOVED, task.record,
							task.event, ErrorCode.ERROR);
					// Returning here keeps a removed user out of the failed-update queue.
					return;
			}

			if (401 != error.networkResponse.statusCode) {
				EngageUtil.broadcastRegistrationStatus(task.context, RegistrationStatus.FAILED, task.record,
						task.event, ErrorCode.ERROR);
			}
		}

		if (task.record.getUserId() != null) {
			RegistrationImpl.queueFailedUpdate(task.registration, task.record, task.event);
		}
	}
}
