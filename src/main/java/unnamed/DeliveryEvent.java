/*
 * An event is built one of four ways: from explicit fields, from a notification, from a stored
 * notification or from a user action. Every Context-taking constructor funnels into the first one,
 * which stamps device, time and version details. toJson gives the JSON form, and fromJson restores
 * an event with its fields kept as read. retryCount and lastRetryTime travel both ways, so a
 * reloaded event keeps its retry history.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * One delivery receipt: an event (Delivered, Expired, a button's event name...) about one
 * notification, sent to ChannelDefaults.HANDLER_2 by NotificationSinkImpl.
 */
public class DeliveryEvent {
    public String transactionId;
    public String event;
    public UUID userId;
    public String deviceInstanceId;
    public String client;
    public boolean taggedUser;
    public String type;
    public String subType;
    public BaseNotification.Campaign campaign;
    public BaseNotification.UtmParams utm;
    public String sentDate;
    public JSONObject data;
    /**
     * Local time the event happened.
     */
    public String eventDate;
    public String appVersion;
    public String sdkVersion;
    public int retryCount;
    public String lastRetryTime;

    /**
     * The device instance id, eventDate, appVersion and sdkVersion are read here at construction,
     * so they describe when the event was created rather than when it is sent. deviceInstanceId
     * stays null when preferences hold no id.
     */
    public DeliveryEvent(Context context, String transactionId, String event, UUID userId, String client,
            boolean taggedUser, String type, BaseNotification.Campaign campaign, BaseNotification.UtmParams utm,
            String sentDate, JSONObject data) {
        this.transactionId = transactionId;
        this.event = event;
        this.userId = userId;
        this.client = client;
        this.taggedUser = taggedUser;
        this.type = type;
        this.campaign = campaign;
        this.utm = utm;
        this.sentDate = sentDate;
        this.data = data;
        UUID deviceId = EngagePreferences.getInstance(context).getDeviceInstanceId();
        this.deviceInstanceId = deviceId != null ? deviceId.toString() : null;
        this.eventDate = EngageUtil.getLocalTime();
        this.appVersion = EngageUtil.getAppVersion(context);
        this.sdkVersion = EngageUtil.getSdkVersion();
    }

    public DeliveryEvent(Context context, String event, BaseNotification notification, JSONObject data) {
        this(context, notification.transactionId, event, notification.userId, notification.client,
                notification.taggedUser, notification.type, notification.campaign, notification.utm,
                notification.sentDate, data);
    }

    public DeliveryEvent(Context context, String event, BaseNotification notification) {
        // The cast chooses the JSONObject overload; a bare null would match both four-argument
        // constructors that take a BaseNotification with a JSONObject or a String, and would not
        // compile.
        this(context, event, notification, (JSONObject) null);
    }

    /**
     * subType tells how an in-app notification was delivered.
     */
    public DeliveryEvent(Context context, String event, BaseNotification notification, String subType) {
        this(context, event, notification, (JSONObject) null);
        // subType is set after delegating because the this call must come first; the delegated
        // constructor leaves it null.
        this.subType = subType;
    }

    /**
     * An event about a notification the store keeps (recalled, collapsed, cleared...).
     */
    public DeliveryEvent(Context context, String event, ActiveNotificationStore.StoredNotification stored) {
        // The stored Date is turned into the server's ISO 8601 UTC text, and no data is attached.
        this(context, stored.transactionId, event, stored.userId, stored.client, stored.taggedUser, stored.type,
                stored.campaign, stored.utm,
                stored.sentDate != null ? EngageUtil.formatDate(ChannelDefaults.dateFormat, stored.sentDate) : null,
                null);
    }

    /**
     * An event from a user action on a shown notification.
     */
    public DeliveryEvent(Context context, String event, NotificationAction action, JSONObject data) {
        // A null or empty user id becomes null, while a non-empty string that is not a UUID makes
        // UUID.fromString throw IllegalArgumentException. client, type, campaign, utm and sentDate
        // stay null, and taggedUser is false.
        this(context, action.getTransactionId(), event,
                TextUtils.isEmpty(action.getUserId()) ? null : UUID.fromString(action.getUserId()),
                null, false, null, null, null, null, data);
    }

    /**
     * Only fromJson uses this, which skips the stamping so the restored values are kept.
     */
    private DeliveryEvent() {
    }

    /**
     * Same transaction, event and user give the same key, so the retry queue holds one of them.
     */
    public String getKey() {
        // For example, transaction t1, event Delivered and no user give "t1-Delivered-null".
        // retryCount plays no part, so retries of one event share a key.
        return String.format(Locale.US, "%s-%s-%s", transactionId, event, userId);
    }

    public JSONObject toJson() {
        // JSONObject.put with a null value removes the key, so unset fields are left out instead
        // of written as null.
        JSONObject json = new JSONObject();
        try {
            json.put("transactionId", transactionId);
            json.put("event", event);
            json.put("userId", userId != null ? userId.toString() : null);
            json.put("deviceInstanceId", deviceInstanceId);
            json.put("client", client);
            json.put("taggedUser", taggedUser);
            json.put("type", type);
            json.put("subType", subType);
            json.put("campaign", campaign != null ? campaign.toJson() : null);
            json.put("utm", utm != null ? utm.toJson() : null);
            json.put("sentDate", sentDate);
            json.put("data", data);
            json.put("eventDate", eventDate);
            json.put("appVersion", appVersion);
            json.put("sdkVersion", sdkVersion);
            json.put("os", "android");
            json.put("retryCount", retryCount);
            json.put("lastRetryTime", lastRetryTime);
        } catch (Exception e) {
            // A failure keeps the keys put so far and still returns the object.
            Log.e("ENGAGE-DeliveryEvent", "Error populating delivery event", e);
        }
        return json;
    }

    /**
     * Reads what toJson writes; the event keeps its original eventDate.
     */
    public static DeliveryEvent fromJson(Context context, JSONObject json) {
        DeliveryEvent deliveryEvent = new DeliveryEvent();
        deliveryEvent.transactionId = json.optString("transactionId", null);
        deliveryEvent.event = json.optString("event", null);
        String userId = json.optString("userId", null);
        // An empty or absent userId gives null; a malformed one throws IllegalArgumentException
        // out of fromJson.
        deliveryEvent.userId = TextUtils.isEmpty(userId) ? null : UUID.fromString(userId);
        deliveryEvent.deviceInstanceId = json.optString("deviceInstanceId", null);
        deliveryEvent.client = json.optString("client", null);
        // An absent taggedUser reads as false; likewise an absent retryCount further down reads as
        // 0.
        deliveryEvent.taggedUser = json.optBoolean("taggedUser");
        deliveryEvent.type = json.optString("type", null);
        deliveryEvent.subType = json.optString("subType", null);
        deliveryEvent.campaign = BaseNotification.Campaign.fromJson(json.optJSONObject("campaign"));
        deliveryEvent.utm = BaseNotification.UtmParams.fromJson(json.optJSONObject("utm"));
        deliveryEvent.sentDate = json.optString("sentDate", null);
        deliveryEvent.data = json.optJSONObject("data");
        deliveryEvent.eventDate = json.optString("eventDate", null);
        deliveryEvent.appVersion = json.optString("appVersion", null);
        deliveryEvent.sdkVersion = json.optString("sdkVersion", null);
        deliveryEvent.retryCount = json.optInt("retryCount");
        deliveryEvent.lastRetryTime = json.optString("lastRetryTime", null);
        return deliveryEvent;
    }
}
