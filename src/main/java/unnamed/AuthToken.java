package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The answer of the auth endpoint, stored as it came under "authToken". Requests send it as the
 * "Authorization: <tokenType> <token>" header.
 */
public final class AuthToken {

    public final boolean success;
    public final String tokenType;
    public final String token;
    public final Date expirationDate;

    public AuthToken(JSONObject json) throws JSONException {
        success = json.optBoolean("success", false);
        tokenType = json.optString("tokenType", "Bearer");
        token = json.getString("token");
        expirationDate = EngageUtil.parseDate(ChannelDefaults.DATE_FORMAT, json.getString("expirationDate"));
    }

    public boolean isSuccess() {
        return success;
    }
}
