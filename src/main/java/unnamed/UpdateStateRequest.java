/*
 * Volley JSON PATCH used for user state updates, adding the same Authorization header as the
 * registration request.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class UpdateStateRequest extends JsonObjectRequest {

	/**
	 * Supplies the context used to look up the auth token each time headers are requested.
	 */
	public final UpdateStateTask task;

	public UpdateStateRequest(UpdateStateTask task, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(Method.PATCH, url, jsonRequest, listener, errorListener);
		this.task = task;
	}

	/**
	 * Pass the auth token in the Authorization header
	 *
	 * @return Custom headers for this request
	 */
	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		// The value is "<tokenType> <token>" with one space, read through two separate
		// getAuthToken calls.
		headers.put("Authorization", String.format("%s %s", EngagePreferences.getInstance(task.context).getAuthToken().tokenType, EngagePreferences.getInstance(task.context).getAuthToken().token));
		return headers;
	}
}
