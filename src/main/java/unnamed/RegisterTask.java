/*
 * Runnable that builds the registration payload and enqueues the POST on the shared Volley queue.
 * It wires in the response listener and an error listener that gets this same task as its retry
 * runnable. Any exception while preparing the payload broadcasts FAILED with no user and sends
 * nothing.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.RequestQueue;

import java.util.UUID;

public final class RegisterTask implements Runnable {

	public final RegistrationImpl registration;
	public final RegistrationState userType;
	public final UUID userId;
	public final Context context;
	public final RegistrationEvent event;
	public final User record;

	public RegisterTask(RegistrationImpl registration, UUID userId, User user, Context context, RegistrationEvent event, RegistrationState userType) {
		this.registration = registration;
		this.userId = userId;
		this.record = user;
		this.context = context;
		this.event = event;
		this.userType = userType;
	}

	@Override
	public void run() {
		RegistrationRequest payload;

		try {
			// A null userId is resolved from the record, the referrer id or a temporary smart-link
			// id; resolveUserId can block while it waits, and a malformed stored id throws into
			// the catch below.
			final UUID resolvedUserId = null == userId ?
					registration.resolveUserId(record) : userId;
			String pushToken = EngageApp.getFcmToken();

			if (TextUtils.isEmpty(pushToken)) {
				Log.w("ENGAGE-RegistrationImpl", "Failed to retrieve FCM push token");
				// A missing FCM token does not stop registration; the literal "Unknown" is sent in
				// its place.
				pushToken = "Unknown";
			}

			payload = new RegistrationRequest(context, resolvedUserId, pushToken, event, userType);
		} catch (final Exception e) {
			EngageUtil.broadcastRegistrationStatus(context, RegistrationStatus.FAILED, null,
					event, ErrorCode.ERROR);
			return;
		}

		final RequestQueue requestQueue = RequestQueueHolder.getInstance(context).getRequestQueue();
		final RegisterRequest request = new RegisterRequest(this, ChannelDefaults.API_URL, payload.toJson(context),
				new RegisterResponseListener(this, payload), new RegisterErrorListener(this, payload, this));

		// Only NEW_REGISTRATION keeps Volley's default retry policy; every other event uses the
		// long policy.
		if (event != RegistrationEvent.NEW_REGISTRATION) {
			request.setRetryPolicy(EngageUtil.createLongRetryPolicy());
		}

		requestQueue.add(request);
	}
}
