/*
 * Parses and serialises a foreground notification. BaseNotification handles the shared fields, and
 * a nested ForegroundContent carries the display data; ForegroundContent builds on BasePayload,
 * with helper types for buttons, an icon, a do-not-disturb window and an expiration. Each fromJson
 * and toJson here logs a failure and returns what it built so far instead of throwing, so callers
 * can get objects with null or default fields. Localized expiration text is picked using the
 * device language read when the class loads.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForegroundPayload extends BaseNotification {

    /**
     * Read once from the default locale at class load, so a later locale change is not reflected
     * in getCachedLanguage.
     */
    public static String language = Locale.getDefault().getLanguage();
    public ForegroundContent content;

    @Override
    public final BasePayload getContent() {
        return content;
    }

    public static String getCachedLanguage() {
        return language;
    }

    /**
     * The "content" value is read with getString and parsed again, so it may arrive as a JSON
     * string or as a nested object. If that fails, the error is logged and content stays null.
     */
    public static ForegroundPayload fromJson(JSONObject json) {
        ForegroundPayload notification = BaseNotification.parse(json, ForegroundPayload.class);
        try {
            JSONObject contentData = new JSONObject(json.getString("content"));
            notification.content = ForegroundContent.fromJson(contentData);
        } catch (Exception e) {
            Log.e("ENGAGE-ForegroundPay", "Error parsing foreground payload", e);
        }
        return notification;
    }

    @Override
    public final JSONObject toJson() {
        // Any failure adding content, including a null content, is logged and the base fields are
        // still returned.
        JSONObject json = super.toJson();
        try {
            json.put("content", content.toJson());
        } catch (Exception e) {
            Log.e("ENGAGE-ForegroundPay", "Error populating foreground payload", e);
        }
        return json;
    }

    public static class ForegroundContent extends BasePayload {

        public static final class DndTime{
            public Date start;
            public Date end;

            /**
             * Parsing stops at the first failure, so a missing or unparsable start also leaves end
             * null; the failure is logged.
             */
            public static DndTime fromJson(JSONObject jsonObject){
                DndTime dndTime = new DndTime();
                try {
                    dndTime.start = EngageUtil.parseDate(ChannelDefaults.dateFormat, jsonObject.getString("start"));
                    dndTime.end = EngageUtil.parseDate(ChannelDefaults.dateFormat, jsonObject.getString("end"));
                } catch (Exception e){
                    Log.e("ENGAGE-ForegroundPay", "Error in parsing dnd date", e);
                }
                return dndTime;
            }

            public JSONObject toJson(){
                JSONObject jsonObject = new JSONObject();
                try{
                    // Same format that fromJson parses, so the window round-trips.
                    jsonObject.put("start", start != null ? EngageUtil.formatDate(ChannelDefaults.dateFormat, start) : null);
                    jsonObject.put("end", end != null ? EngageUtil.formatDate(ChannelDefaults.dateFormat, end) : null);
                } catch (Exception e){
                    Log.e("ENGAGE-ForegroundPay", "Error populating dnd time from JSON", e);
                }
                return jsonObject;
            }

        }

        /**
         * Has no fromJson of its own; ForegroundContent.fromJson fills it from the "icon" object.
         */
        public static final class Icon{
            public String image;
            public String color;
            public JSONObject toJson(){
                JSONObject jsonObject = new JSONObject();
                try{
                    jsonObject.put("image", image);
                    jsonObject.put("color", color);
                } catch (Exception e){
                    Log.e("ENGAGE-ForegroundPay", "Error populating icon from JSON", e);
                }
                return jsonObject;
            }
        }

        public static final class Expiration {
            public String title;
            public String text;
            public Date date;
            public int seconds;

            /**
             * Title and text prefer the localized key: with language "de", "text_de" wins over
             * "text". When only the plain key exists it is used, defaulting to ""; with neither
             * key the field is null. An unparsable date is logged and left null, and seconds
             * defaults to 0.
             */
            public static Expiration fromJson(JSONObject json) {
                Expiration expiration = new Expiration();
                String expirationText = json.has(String.format("text_%s", getCachedLanguage())) ? json.optString(String.format("text_%s", getCachedLanguage())) : json.has("text") ? json.optString("text", "") : null;
                String expirationTitle = json.has(String.format("title_%s", getCachedLanguage())) ? json.optString(String.format("title_%s", getCachedLanguage())) : json.has("title") ? json.optString("title", "") : null;

                expiration.text = expirationText;  // Expiration text
                expiration.title = expirationTitle; // Expiration title

                if (json.has("date")) {
                    try{
                        expiration.date = EngageUtil.parseDate(ChannelDefaults.dateFormat, json.getString("date"));
                    } catch (Exception e) {
                        Log.e("ENGAGE-ForegroundPay", String.format(Locale.US, "Error in parsing expired Date=%s", json.optString("date")), e);
                    }
                }
                expiration.seconds = json.optInt("seconds");
                return expiration;
            }

            /**
             * Writes only the plain "title" and "text" keys, so a localized value read by fromJson
             * comes back under the unlocalized name. A null date is left out.
             */
            public JSONObject toJson() {
                JSONObject json = new JSONObject();
                try{
                    json.put("title", title);
                    json.put("text", text);
                    if (date!=null) json.put("date", ChannelDefaults.dateFormat.format(date));
                    json.put("seconds", seconds);
                } catch (Exception e){
                    Log.e("ENGAGE-ForegroundPay", "Error populating expiration from JSON", e);
                }
                return json;
            }
        }

        /**
         * Only narrows ActionButton's parse to this type; serialisation is inherited unchanged.
         */
        public static class NotificationButton extends ActionButton {
            public static NotificationButton fromJson(JSONObject buttonData) {
                return (NotificationButton) ActionButton.fromJson(buttonData, NotificationButton.class);
            }

            @Override
            public final JSONObject toJson() {
                return super.toJson();
            }
        }

        public String uniformTypeId;
        public NotificationButton body;
        public boolean delayed;
        public List<NotificationButton> buttons;
        public Icon icon;
        public DndTime dndTime;
        public String channelId;
        public boolean sticky;
        public boolean showForegroundAlert;

        /**
         * Defaults when keys are absent are as follows. uti is "" and channelId is "Default".
         * delayed, sticky and showForegroundAlert are false; body, icon and dndTime are null;
         * buttons is an empty list. An exception partway through is logged and leaves the
         * remaining fields at Java defaults, including buttons as null.
         */
        public static ForegroundContent fromJson(JSONObject json) {
            ForegroundContent content = (ForegroundContent) BasePayload.parse(json, ForegroundContent.class);
            try{
                content.uniformTypeId = json.optString("uti");
                content.channelId = json.optString("channelId","Default");
                content.delayed = json.optBoolean("delayed", false);
                content.sticky = json.optBoolean("sticky", false);
                content.showForegroundAlert = json.optBoolean("showForegroundAlert");
                content.body = json.has("body") ? NotificationButton.fromJson(json.optJSONObject("body")) : null;
                if(json.has("icon")){
                    JSONObject iconData = json.optJSONObject("icon");
                    Icon icon = new Icon();
                    icon.image = iconData.optString("image");
                    icon.color = iconData.optString("color");
                    content.icon = icon;
                }
                content.dndTime = json.has("dndTime") ? DndTime.fromJson(json.optJSONObject("dndTime")) : null;

                List<NotificationButton> bList = new ArrayList<>();
                if (json.has("buttons")) {
                    // Buttons are added in array order.
                    for (int i = 0; i < json.optJSONArray("buttons").length(); i++) {
                        bList.add(NotificationButton.fromJson(json.optJSONArray("buttons").optJSONObject(i)));
                    }
                }
                content.buttons = bList;
            } catch (Exception e){
                Log.e("ENGAGE-ForegroundPay", "Error creating content from JSON", e);
            }
            return content;
        }

        @Override
        public final JSONObject toJson() {
            // Null body, icon and dndTime are put as null, which org.json treats as removing the
            // key, so fromJson later sees them as absent and restores null. If buttons is null the
            // loop throws; the error is logged and the result has no "buttons" key.
            JSONObject json = super.toJson();
            try {
                json.put("uti", uniformTypeId);
                json.put("channelId", channelId);
                json.put("body", body != null ? body.toJson() : null);
                json.put("icon", icon != null ? icon.toJson() : null);
                json.put("dndTime", dndTime != null ? dndTime.toJson() : null);
                json.put("sticky", sticky);
                json.put("showForegroundAlert", showForegroundAlert);
                json.put("delayed", delayed);

                JSONArray buttonArray = new JSONArray();
                for (int i = 0; i < buttons.size(); i++)
                    buttonArray.put(buttons.get(i).toJson());
                json.put("buttons", buttonArray);
            } catch (Exception e){
                Log.e("ENGAGE-ForegroundPay", "Error populating content", e);
            }
            return json;
        }
    }
}
