/*
 * Handles a failed registration request. It disables the app, then chooses a reaction from the
 * Volley error type or HTTP status and broadcasts the outcome for the task's record and the
 * payload's registration event. A 401 clears the stored auth token and resubmits retryTask as a
 * REGISTRATION task. A 409 or 410 ends handling at once, and 410 also removes the user and
 * broadcasts REMOVED. Other failures fall through to a retry counter that is kept per stored user
 * in EngagePreferences and triggers another register call only while it is low.
 */
package unnamed;

import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.Locale;

public final class RegisterErrorListener implements Response.ErrorListener {

	/**
	 * The RegisterTask that sent the request; its context, record and userId drive the broadcasts
	 * and the retry bookkeeping below.
	 */
	public final RegisterTask task;
	public final RegistrationRequest payload;
	/**
	 * Runnable queued again after a 401; RegisterTask passes itself here.
	 */
	public final Runnable retryTask;

	public RegisterErrorListener(RegisterTask task, RegistrationRequest payload, Runnable retryTask) {
		this.task = task;
		this.payload = payload;
		this.retryTask = retryTask;
	}

	@Override
	public void onErrorResponse(final VolleyError error) {
		EngageApp.setEnabled(false);
		Log.w("ENGAGE-RegistrationImpl", String.format(Locale.US, "Registration failed Error=%s", error.getMessage()));

		// Connection loss and timeout return before the retry counter is touched, so neither path
		// schedules a re-registration from this listener.
		if (error instanceof NoConnectionError) {
			EngageUtil.broadcastRegistrationStatus(task.context, RegistrationStatus.FAILED,
					task.record, payload.registrationEvent, ErrorCode.NO_CONNECTION);
			return;
		} else if (error instanceof TimeoutError) {
			EngageUtil.broadcastRegistrationStatus(task.context, RegistrationStatus.FAILED,
					task.record, payload.registrationEvent, ErrorCode.ERROR);
			return;
		} else if (error != null && error.networkResponse != null) {
			Log.i("ENGAGE-RegistrationImpl", String.format("Engage registration Status=%s, StatusCode=%d", RegistrationStatus.FAILED, error.networkResponse.statusCode));

			// A 401 drops the stored "authToken" and queues retryTask as a REGISTRATION task; no
			// FAILED broadcast is sent for this status, because of the check further down.
			if (error.networkResponse.statusCode == 401) {
				EngagePreferences.getInstance(task.context).removeKey("authToken");

				final EngageApp.Task queuedTask = new EngageApp.Task(retryTask);
				queuedTask.type = ChannelDefaults.RegistrationType.REGISTRATION;
				EngageApp.submitTask(queuedTask);
			} else if (error.networkResponse.statusCode == 409) {
				// Duplicate anonymous registration. Do not retry.
				String.format(Locale.US,
						"A duplicated anonymous registration was attempted and was blocked by the server. Do not retry. UserId=%s", payload.userId);
				Log.i("ENGAGE-RegistrationImpl", String.format(Locale.US, "Duplicate %s registration", RegistrationState.ANONYMOUS));
				return;
			} else if (error.networkResponse.statusCode == 410) { // user has been removed from the server
				Log.w("ENGAGE-RegistrationImpl", "Engage user is no longer valid. Removing user");
				String.format(Locale.US,
						"Engage user Id=%s is no longer valid on the server. Removing user from the preferences", payload.userId);

				RegistrationImpl.handleUserRemoved(task.context, task.record);
				EngagePreferences.getInstance(task.context).removeUser(payload.userId);
				EngageUtil.broadcastRegistrationStatus(task.context, RegistrationStatus.REMOVED,
						task.record, payload.registrationEvent, ErrorCode.ERROR);
				return;
			}

			// Of the statuses handled above, only 401 reaches this point, since 409 and 410
			// return; so 401 skips the broadcast and any other status broadcasts FAILED.
			if (401 != error.networkResponse.statusCode) {
				EngageUtil.broadcastRegistrationStatus(task.context, RegistrationStatus.FAILED,
						task.record, payload.registrationEvent, ErrorCode.ERROR);
			}
		}

		// Do not schedule a retry if the user does not exist
		if (EngagePreferences.getInstance(task.context).hasUser(task.userId)) {

			// task.record must be non-null whenever EngagePreferences knows task.userId.
			task.record.registrationRetry = task.record.registrationRetry + 1;
			EngagePreferences.getInstance(task.context).saveUser(task.record);

			// Example: a stored count of 0 becomes 1 and triggers one more register call; from 1
			// it becomes 2 and stops, until a successful registration resets it to 0.
			if (task.record.registrationRetry < 2) {
				EngageApp.register(payload.userId, payload.userType);
			}
		}
	}
}
