/*
 * Builds a payload object from notification JSON and writes it back out. parse creates an instance
 * of the requested subclass by reflection, fills the shared fields and returns it, and toJson
 * emits the same keys. parse prefers language-suffixed keys for title, subtitle and text, but
 * toJson writes only the plain keys, so the localized variants do not round-trip.
 */
package unnamed;

import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

public class BasePayload {
    public String title;
    public String subtitle;
    public String text;
    public String imageUrl;
    public String videoUrl;
    public String sound;
    public String templateId;
    public String minimumApplicationVersion;
    public String minimumSdkVersion;
    public ForegroundPayload.ForegroundContent.Expiration expiration;
    public JSONObject data;


    /**
     * type needs an accessible no-argument constructor for newInstance. If that fails, the result
     * is null; if a later step throws, the partly filled instance is returned. In both cases the
     * error is only logged.
     */
    public static BasePayload parse(JSONObject notificationPayload, Class<? extends BasePayload> type) {
        BasePayload content = null;

        // The default locale's language picks the localized key. For example, with language "de",
        // "title_de" is used when present, then "title", and otherwise null.
        String currentLanguage = Locale.getDefault().getLanguage();

        try {
            content = type.newInstance();

            String title = notificationPayload.has(String.format("%s_%s", "title", currentLanguage))
                    ? notificationPayload.optString(String.format("%s_%s", "title", currentLanguage))
                    : notificationPayload.has("title")
                    ? notificationPayload.optString("title")
                    : null;

            String subtitle = notificationPayload.has(String.format("%s_%s", "subtitle", currentLanguage))
                    ? notificationPayload.optString(String.format("%s_%s", "subtitle", currentLanguage))
                    : notificationPayload.has("subtitle")
                    ? notificationPayload.optString("subtitle")
                    : null;

            String text = notificationPayload.has(String.format("%s_%s", "text", currentLanguage))
                    ? notificationPayload.optString(String.format("%s_%s", "text", currentLanguage))
                    : notificationPayload.has("text")
                    ? notificationPayload.optString("text")
                    : null;

            content.title = title;
            content.subtitle = subtitle;
            content.text = text;

            // For these keys, optString returns an empty string rather than null when the key is
            // missing.
            content.imageUrl = notificationPayload.optString("imageUrl");
            content.videoUrl = notificationPayload.optString("videoUrl");
            content.sound = notificationPayload.optString("sound");
            content.templateId = notificationPayload.optString("templateId");
            content.minimumApplicationVersion = notificationPayload.optString("minimumApplicationVersion");
            content.minimumSdkVersion = notificationPayload.optString("minimumSdkVersion");

            // optJSONObject returns null when the value is not a JSON object, and that null is
            // still passed to fromJson.
            content.expiration = notificationPayload.has("expiration")
                    ? ForegroundPayload.ForegroundContent.Expiration.fromJson(notificationPayload.optJSONObject("expiration"))
                    : null;

            content.data = notificationPayload.has("data")
                    ? notificationPayload.optJSONObject("data")
                    : null;
        } catch (Exception exception) {
            Log.e("ENGAGE-BasePayload", "Error parsing content from JSON", exception);
        }
        return content;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", this.title);
            jsonObject.put("subtitle", this.subtitle);
            jsonObject.put("text", this.text);
            jsonObject.put("imageUrl", this.imageUrl);
            jsonObject.put("videoUrl", this.videoUrl);
            jsonObject.put("sound", this.sound);
            jsonObject.put("templateId", this.templateId);
            jsonObject.put("minimumApplicationVersion", this.minimumApplicationVersion);
            jsonObject.put("minimumSdkVersion", this.minimumSdkVersion);
            // Android's JSONObject.put removes the key when the value is null, so missing text
            // fields, expiration and data are left out of the output.
            jsonObject.put("expiration", (this.expiration != null) ? this.expiration.toJson() : null);
            jsonObject.put("data", (this.data != null) ? this.data : null);
        } catch (Exception exception) {
            Log.e("ENGAGE-BasePayload", "Error populating JSON content", exception);
        }
        return jsonObject;
    }

}
