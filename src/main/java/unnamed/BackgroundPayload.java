package unnamed;

import org.json.JSONObject;

/**
 * A silent push: type names the command (broadcast, recall, register, ping, logout, channel,
 * deregister) and data holds its arguments.
 */
public class BackgroundPayload extends BaseNotification {

    public JSONObject data;

    /**
     * data is null when the payload has none; it may be sent as an object or as a JSON string.
     */
    public static BackgroundPayload fromJson(JSONObject json) {
        BackgroundPayload payload = BaseNotification.parse(json, BackgroundPayload.class);
        if (payload != null) {
            payload.data = BaseNotification.optObject(json, "data");
        }
        return payload;
    }
}
