/*
 * Completes a logout or deregistration when the reply body has a "statusCode" of 200. It removes
 * the user from the failed-update queue, broadcasts SUCCESS and then applies the local change for
 * the event. LOGOUT keeps the user and marks them ANONYMOUS, while DEREGISTRATION deletes the user
 * and may start a fresh anonymous registration. Any other or missing statusCode leaves storage
 * unchanged and sends no broadcast.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class UpdateStateResponseListener implements Response.Listener<JSONObject> {

	public final UpdateStateTask task;

	public UpdateStateResponseListener(UpdateStateTask task) {
		this.task = task;
	}

	@Override
	public void onResponse(final JSONObject jsonObject) {
		String.format(Locale.US, "Update State request completed Response=%s", jsonObject);
		Log.i("ENGAGE-RegistrationImpl", "Update State request completed");

		// optInt returns 0 when the key is absent or not numeric, so such replies are treated as
		// not completed.
		if (jsonObject.optInt("statusCode") == 200) {
			final RegistrationImpl registration = task.registration;
			final Context context = task.context;
			final RegistrationEvent event = task.event;
			final User user = task.record;
			try {
				// Drop the user from the failed logout/deregistration queue
				final Map<String, RegistrationEvent> failedStateQueue = registration.getFailedStateQueue();
				if (failedStateQueue.containsKey(user.getUserId().toString())) {
					String.format(Locale.US, "Removing UserId=%s from failed logout/deregistration queue", user.getUserId());
					failedStateQueue.remove(user.getUserId().toString());
					final JSONObject jsonFailedStateQueue = new JSONObject();
					for (final String key : failedStateQueue.keySet()) {
						try {
							jsonFailedStateQueue.put(key, failedStateQueue.get(key));
						} catch (final Exception e) {
							Log.e("ENGAGE-RegistrationImpl", "Error checking failed logout/deregister queue ", e);
						}
					}
					// A queue that becomes empty is removed instead of stored as "{}", which
					// getFailedStateQueue would otherwise parse again.
					if (jsonFailedStateQueue.length() > 0) {
						EngagePreferences.getInstance(registration.context).putStringAsync("updateStateQueue", jsonFailedStateQueue.toString());
					} else {
						EngagePreferences.getInstance(registration.context).removeKey("updateStateQueue");
					}
				}
				// The broadcast comes before the local updates, so receivers get SUCCESS before
				// the user record changes.
				EngageUtil.broadcastRegistrationStatus(context, RegistrationStatus.SUCCESS, user, event, ErrorCode.SUCCESS);
				if (RegistrationEvent.LOGOUT.equals(event)) {
					user.registrationState = RegistrationState.ANONYMOUS;
					EngagePreferences.getInstance(context).saveUser(user);
					// The last authenticated id is cleared only when it belongs to this user.
					EngagePreferences.getInstance(context).clearLastAuthenticatedUserIdIfMatches(user.getUserId());
					return;
				}
				if (RegistrationEvent.DEREGISTRATION.equals(event)) {
					EngagePreferences.getInstance(context).removeUser(user.getUserId());
					InAppNotificationManager.getInstance().updateForUser(context, user.getUserId(), "Deregister_Cleared");
					// Register anonymously again when no user is left
					if (EngagePreferences.getInstance(context).getUsers() == null && EngageApp.anonymousRegistrationsEnabled) {
						EngagePreferences.getInstance(context).clearAll();
						EngageApp.register(null, RegistrationState.ANONYMOUS);
					}
				}
			} catch (final Exception e) {
				// Any exception here, including one from a user without an id, is reported as
				// FAILED with ErrorCode.ERROR even though the reply carried status 200.
				Log.i("ENGAGE-RegistrationImpl", "Error processing logout/de-registration response ");
				EngageUtil.broadcastRegistrationStatus(context, RegistrationStatus.FAILED, user, event, ErrorCode.ERROR);
			}
		}
	}
}
