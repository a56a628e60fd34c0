/*
 * Captures a notification's reporting fields in a flat Parcelable snapshot, taken at construction
 * from the notification and its content. The two longer public constructors both build on the
 * two-argument one. They then overwrite eventName, and for a button also data. Every field is
 * written as a string in a fixed order, and the Parcel constructor reads them back in that same
 * order, so the two must change together.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * What happened to a notification (shown, expired, deleted, a button pressed), as carried in the
 * notification's PendingIntents and broadcast to the host app under "notificationAction".
 */
public class NotificationAction implements Parcelable {

    public static final Parcelable.Creator<NotificationAction> CREATOR = new Parcelable.Creator<NotificationAction>() {
        @Override
        public NotificationAction createFromParcel(Parcel in) {
            return new NotificationAction(in);
        }

        @Override
        public NotificationAction[] newArray(int size) {
            return new NotificationAction[size];
        }
    };

    private ActionType type;
    private String transactionId;
    private String userId;
    private String templateId;
    private String title;
    private String subtitle;
    private String text;
    private String channelId;
    private String eventName;
    private JSONObject data;

    /**
     * For EXPIRED the title and text are those of the content's expiration, the text of the
     * notification shown when it expires.
     */
    public NotificationAction(BaseNotification notification, ActionType type) {
        this.type = type;
        this.transactionId = notification.transactionId;
        // The user id is kept in its string form, or null.
        this.userId = notification.userId != null ? notification.userId.toString() : null;
        BasePayload content = notification.getContent();
        // With no content, the template, title, subtitle, text and channel fields stay null.
        if (content != null) {
            this.templateId = content.templateId;
            this.title = content.title;
            this.subtitle = content.subtitle;
            this.text = content.text;
            this.data = content.data;
            if (type == ActionType.EXPIRED && content.expiration != null) {
                this.title = content.expiration.title;
                this.text = content.expiration.text;
            }
            // channelId is filled only for foreground content.
            if (content instanceof ForegroundPayload.ForegroundContent) {
                this.channelId = ((ForegroundPayload.ForegroundContent) content).channelId;
            }
        }
        // A background payload's own data replaces the content's data, even when it is null.
        if (notification instanceof BackgroundPayload) {
            this.data = ((BackgroundPayload) notification).data;
        }
    }

    /**
     * An action that reports under eventName.
     */
    public NotificationAction(BaseNotification notification, ActionType type, String eventName) {
        this(notification, type);
        this.eventName = eventName;
    }

    /**
     * A pressed button: its action, its data and its label as the event name.
     */
    public NotificationAction(BaseNotification notification, ActionButton button) {
        // The button's action becomes the type. Its label and data then replace what the
        // notification supplied, so a button with null data clears data.
        this(notification, button.action);
        this.eventName = button.label;
        this.data = button.data;
    }

    protected NotificationAction(Parcel in) {
        String typeName = in.readString();
        // A null name unparcels as a null type.
        this.type = typeName != null ? ActionType.valueOf(typeName) : null;
        this.transactionId = in.readString();
        this.userId = in.readString();
        this.templateId = in.readString();
        this.title = in.readString();
        this.subtitle = in.readString();
        this.text = in.readString();
        this.channelId = in.readString();
        this.eventName = in.readString();
        String dataString = in.readString();
        try {
            // Data travels as JSON text. Empty or unparsable text becomes null instead of failing
            // the unparcel.
            this.data = TextUtils.isEmpty(dataString) ? null : new JSONObject(dataString);
        } catch (Exception e) {
            this.data = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the Parcel constructor field for field.
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(transactionId);
        dest.writeString(userId);
        dest.writeString(templateId);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(text);
        dest.writeString(channelId);
        dest.writeString(eventName);
        dest.writeString(data != null ? data.toString() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ActionType getType() {
        return type;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getUserId() {
        return userId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getText() {
        return text;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getEventName() {
        return eventName;
    }

    public JSONObject getData() {
        return data;
    }
}
