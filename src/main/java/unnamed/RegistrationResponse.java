package unnamed;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The server's answer to a registration: its status, the user id it registered (it assigns one to
 * a new anonymous user) and an optional in-app notification to queue.
 */
public final class RegistrationResponse {

    public RegistrationStatus status;
    public UUID userId;
    public InAppNotification inAppNotification;

    public RegistrationResponse(RegistrationStatus status) {
        this.status = status;
    }

    /**
     * Throws when the status is missing or unknown, or the user id is not a UUID.
     */
    public RegistrationResponse(Context context, JSONObject json) throws JSONException {
        status = RegistrationStatus.valueOf(json.getString("status").toUpperCase());
        String id = json.optString("userId");
        if (!TextUtils.isEmpty(id)) {
            userId = UUID.fromString(id);
        }
        JSONObject inApp = json.optJSONObject("inAppNotification");
        if (inApp != null) {
            inAppNotification = InAppNotification.parse(inApp);
        }
    }
}
