package unnamed;

import android.util.Log;

import java.util.Date;

import org.json.JSONObject;

/**
 * A notification shown inside the app. It arrives with a push ("inAppContent" next to a
 * foreground content, or as an IN_APP payload) or with a registration answer, and is stored by
 * EngagePreferences in the form toJson writes until it is displayed.
 */
public class InAppNotification extends BaseNotification {

    public InAppContent content;
    /**
     * Notifications of one campaign replace each other in storage.
     */
    public String campaignId;
    /**
     * How often it has been displayed; InAppNotificationPresenter counts it in content.data.
     */
    public int displayCount;

    @Override
    public final BasePayload getContent() {
        return content;
    }

    /**
     * The content is read from "inAppContent", or from "content" when that key is absent (the
     * stored form), as an embedded object or a JSON-encoded string. On failure the content stays
     * null (also when neither key is there) and the notification is still returned.
     */
    public static InAppNotification fromJson(JSONObject json) {
        InAppNotification notification = BaseNotification.parse(json, InAppNotification.class);
        try {
            notification.campaignId = json.optString("campaignId", null);
            JSONObject contentData = optObject(json, json.has("inAppContent") ? "inAppContent" : "content");
            if (contentData != null) {
                notification.content = InAppContent.parse(contentData);
            }
            if (notification.content != null && notification.content.data != null) {
                notification.displayCount = notification.content.data.optInt("displayCount", 0);
            }
        } catch (Exception e) {
            Log.e("ENGAGE-InAppNotif", "Error parsing in app notification", e);
        }
        return notification;
    }

    /**
     * Reads a stored notification or the one in a registration answer.
     */
    public static InAppNotification parse(JSONObject json) {
        return fromJson(json);
    }

    @Override
    public final JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("campaignId", campaignId);
            json.put("content", content.toJson());
        } catch (Exception e) {
            Log.e("ENGAGE-InAppNotif", "Error populating in app notification", e);
        }
        return json;
    }

    /**
     * The sent date, which orders the stored notifications oldest first; a notification without
     * one sorts first.
     */
    public Date getDate() {
        Date sent = getSentDate();
        return sent != null ? sent : new Date(0);
    }
}
