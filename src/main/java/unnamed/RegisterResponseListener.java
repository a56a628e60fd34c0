/*
 * Turns a successful registration reply into a RegistrationResponse and passes it, with the task's
 * user record and the original payload, to RegistrationImpl.handleRegistrationResult.
 */
package unnamed;

import com.android.volley.Response;

import org.json.JSONObject;

public final class RegisterResponseListener implements Response.Listener<JSONObject> {

	public final RegisterTask task;
	public final RegistrationRequest payload;

	public RegisterResponseListener(RegisterTask task, RegistrationRequest payload) {
		this.task = task;
		this.payload = payload;
	}

	@Override
	public void onResponse(final JSONObject jsonObject) {
		// A reply that cannot be parsed becomes a FAILED response rather than an exception.
		final RegistrationResponse response = RegistrationImpl.parseRegistrationResponse(task.context, jsonObject);

		RegistrationImpl.handleRegistrationResult(task.registration, task.context, response, payload, task.record);
	}
}
