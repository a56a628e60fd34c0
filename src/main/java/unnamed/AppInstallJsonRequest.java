/*
 * Sends the install JSON as a Volley POST and builds its headers from the tracker's context each
 * time Volley asks for them.
 */
package unnamed;

import android.webkit.WebSettings;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Volley POST that AppInstallTask sends: the install request JSON with the stored auth token.
 */
public final class AppInstallJsonRequest extends JsonObjectRequest {

    /**
     * Gives getHeaders access to the tracker's context for preferences and the user agent.
     */
    public final AppInstallTask task;

    public AppInstallJsonRequest(AppInstallTask task, String url, JSONObject jsonObject, Response.Listener listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, jsonObject, listener, errorListener);
        this.task = task;
    }

    @Override
    public final Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The value is the token type, a space, then the token, e.g. type "Bearer" and token "abc"
        // give "Bearer abc". Both are read when headers are built, not when the request is
        // created.
        headers.put("Authorization", String.format("%s %s",
                EngagePreferences.getInstance(task.tracker.context).getAuthToken().tokenType, EngagePreferences.getInstance(task.tracker.context).getAuthToken().token));
        headers.put("User-Agent", WebSettings.getDefaultUserAgent(task.tracker.context));
        headers.put("Accept-Language", EngageUtil.getLocaleString());
        return headers;
    }
}
