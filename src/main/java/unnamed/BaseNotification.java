package unnamed;

import android.text.TextUtils;
import android.util.Log;

import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

import unnamed.ChannelDefaults.NotificationSource;

/**
 * The fields every push payload carries (FOREGROUND, BACKGROUND or IN_APP). Subclasses add their
 * content and parse it after calling parse with their own class.
 */
public class BaseNotification {

    public NotificationSource source;
    public String deviceInstanceId;
    public UUID userId;
    public RegistrationState registrationState;
    public String transactionId;
    public String collapseKey;
    public String client;
    public String type;
    public boolean taggedUser;
    public int dndCount;
    public int delayCount;
    /**
     * Set by parse when the payload names its source and transaction id.
     */
    public boolean valid;
    public Campaign campaign;
    public UtmParams utm;
    /**
     * As sent by the server, in ChannelDefaults.dateFormat; getSentDate parses it.
     */
    public String sentDate;

    /**
     * The campaign object of the payload, kept as sent.
     */
    public static final class Campaign {
        public JSONObject data;

        /**
         * Null for a null object.
         */
        public static Campaign fromJson(JSONObject json) {
            if (json == null) return null;
            Campaign campaign = new Campaign();
            campaign.data = copy(json);
            return campaign;
        }

        /**
         * A copy, so callers may add keys without changing the campaign.
         */
        public JSONObject toJson() {
            return copy(data);
        }
    }

    /**
     * The UTM parameters of the payload, kept as sent.
     */
    public static final class UtmParams {
        public JSONObject data;

        /**
         * Null for a null object.
         */
        public static UtmParams fromJson(JSONObject json) {
            if (json == null) return null;
            UtmParams utm = new UtmParams();
            utm.data = copy(json);
            return utm;
        }

        public JSONObject toJson() {
            return copy(data);
        }
    }

    /**
     * The content of the payload; none here, subclasses with content override it.
     */
    public BasePayload getContent() {
        return null;
    }

    /**
     * sentDate parsed with ChannelDefaults.dateFormat, or null when the payload has none.
     */
    public Date getSentDate() {
        if (TextUtils.isEmpty(sentDate)) return null;
        return EngageUtil.parseDate(ChannelDefaults.dateFormat, sentDate);
    }

    /**
     * Creates an instance of type and fills the common fields. Values may come as JSON or, from an
     * FCM data map, as strings. Returns null only when type cannot be created; a failure later on
     * is logged and leaves valid false.
     */
    public static <T extends BaseNotification> T parse(JSONObject json, Class<T> type) {
        T notification;
        try {
            notification = type.newInstance();
        } catch (Exception e) {
            Log.e("ENGAGE-BaseNotif", "Error creating notification", e);
            return null;
        }
        try {
            notification.source = sourceFromString(json.optString("source", null));
            notification.deviceInstanceId = json.optString("deviceInstanceId", null);
            String userId = json.optString("userId", null);
            notification.userId = TextUtils.isEmpty(userId) ? null : UUID.fromString(userId);
            notification.registrationState = stateFromString(json.optString("registrationState", null));
            notification.transactionId = json.optString("transactionId", null);
            notification.collapseKey = json.optString("collapseKey", null);
            notification.client = json.optString("clientId", null);
            notification.type = json.optString("type", null);
            notification.taggedUser = json.optBoolean("taggedUser", false);
            notification.dndCount = json.optInt("dndCount", 0);
            notification.delayCount = json.optInt("delayCount", 0);
            notification.campaign = Campaign.fromJson(optObject(json, "campaign"));
            notification.utm = UtmParams.fromJson(optObject(json, "utm"));
            notification.sentDate = json.optString("sentDate", null);
            notification.valid = notification.source != null && !TextUtils.isEmpty(notification.transactionId);
        } catch (Exception e) {
            Log.e("ENGAGE-BaseNotif", "Error parsing notification", e);
            notification.valid = false;
        }
        return notification;
    }

    /**
     * Writes the keys parse reads, so the result parses back to the same notification. Null
     * fields are left out.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("source", source != null ? source.name() : null);
            json.put("deviceInstanceId", deviceInstanceId);
            json.put("userId", userId != null ? userId.toString() : null);
            json.put("registrationState", registrationState != null ? registrationState.name() : null);
            json.put("transactionId", transactionId);
            json.put("collapseKey", collapseKey);
            json.put("clientId", client);
            json.put("type", type);
            json.put("taggedUser", taggedUser);
            json.put("dndCount", dndCount);
            json.put("delayCount", delayCount);
            json.put("campaign", campaign != null ? campaign.toJson() : null);
            json.put("utm", utm != null ? utm.toJson() : null);
            json.put("sentDate", sentDate);
        } catch (Exception e) {
            Log.e("ENGAGE-BaseNotif", "Error populating notification", e);
        }
        return json;
    }

    private static NotificationSource sourceFromString(String value) {
        for (NotificationSource source : NotificationSource.values()) {
            if (source.name().equalsIgnoreCase(value)) return source;
        }
        return null;
    }

    private static RegistrationState stateFromString(String value) {
        for (RegistrationState state : RegistrationState.values()) {
            if (state.name().equalsIgnoreCase(value)) return state;
        }
        return null;
    }

    /**
     * An embedded object, or an object sent as a JSON string; null when absent or not an object.
     */
    static JSONObject optObject(JSONObject json, String key) {
        JSONObject object = json.optJSONObject(key);
        if (object == null && !TextUtils.isEmpty(json.optString(key, null))) {
            try {
                object = new JSONObject(json.optString(key));
            } catch (Exception ignored) {
            }
        }
        return object;
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return json == null ? null : new JSONObject(json.toString());
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
