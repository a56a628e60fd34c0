/*
 * Sends the user's new lifecycle state as a PATCH to API_URL/<userId>/devices/<deviceInstanceId>,
 * with the event, active flag, SDK version and "Android" as the OS. The error listener gets this
 * task as its retry runnable. Any exception while building the request broadcasts FAILED instead
 * of sending.
 */
package unnamed;

import android.content.Context;

import com.android.volley.RequestQueue;

import org.json.JSONObject;

public final class UpdateStateTask implements Runnable {

	public final RegistrationImpl registration;
	public final Context context;
	public final RegistrationEvent event;
	public final boolean active;
	public final User record;

	public UpdateStateTask(RegistrationImpl registration, Context context, RegistrationEvent newState, boolean active, User user) {
		this.registration = registration;
		this.context = context;
		this.event = newState;
		this.active = active;
		this.record = user;
	}

	@Override
	public void run() {
		try {
			final RequestQueue requestQueue = RequestQueueHolder.getInstance(context).getRequestQueue();
			final JSONObject eventObject = new JSONObject();

			eventObject.put("event", event);
			eventObject.put("active", active);
			eventObject.put("sdkVersion", EngageUtil.getSdkVersion());
			eventObject.put("os", "Android");

			// The device part of the path comes from the device instance id stored in
			// EngagePreferences, not from the user record.
			final String url = String.format("%s/%s/devices/%s", ChannelDefaults.API_URL, record.getUserId(),
					EngagePreferences.getInstance(context).getDeviceInstanceId());
			String.format("URL=%s, Request=%s ", url, eventObject);
			final UpdateStateRequest request = new UpdateStateRequest(this, url, eventObject,
					new UpdateStateResponseListener(this), new UpdateStateErrorListener(this, eventObject, this));
			// Unlike registration, every state update uses the long retry policy, whatever the
			// event.
			request.setRetryPolicy(EngageUtil.createLongRetryPolicy());
			requestQueue.add(request);
		} catch (final Exception e) {
			EngageUtil.broadcastRegistrationStatus(context, RegistrationStatus.FAILED, record, event, ErrorCode.ERROR);
		}
	}
}
