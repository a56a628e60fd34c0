package unnamed;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link BasePayload} encapsulating an InApp notification.
 */
public class InAppContent extends BasePayload {

    /**
     * The footer
     */
    public String footer;
    /**
     * The optional destination URL.
     */
    public String destination;
    /**
     * The delay before displaying content in seconds.
     */
    public int delay;
    /**
     * The time to stay displayed in seconds.
     */
    public int duration;
    /**
     *  The maximum number of times to display this notification
     */
    public int maxDisplayCount;
    /**
     * The boolean for whether show arrows below notification
     */
    public boolean displayArrows;
    /**
     * The InAppType of this notification
     */
    public ChannelDefaults.DisplayType notificationType;
    /**
     * How this in-app notification was delivered; sent as the sub-type of its delivery events.
     */
    public String deliveryType;
    /**
     * The style of this notification
     */
    public InAppContentStyle style;
    /**
     * The optional button1 of action for this notification.
     */
    public InAppButton button1;
    /**
     * The optional button2 of action for this notification
     */
    public InAppButton button2;
    /**
     * The optional action taken when the content itself (the full-screen image) is tapped.
     */
    public InAppButton configAction;

    /**
     * Parse the given JSON object into an {@link InAppContent}.
     *
     * @param object The JSON object to parse.
     * @return The {@link InAppContent} object parsed from the JSON object.
     */
    public static InAppContent parse(JSONObject object) {
        // If the base parse yields null, the first assignment below throws, the catch logs it, and
        // null is returned.
        InAppContent inAppContent = (InAppContent) BasePayload.parse(object, InAppContent.class);
        // Any exception stops parsing at that point, and null is returned instead of the partly
        // filled object.
        try {
            inAppContent.footer = object.optString("footer");
            inAppContent.destination = object.optString("destination");
            // A missing or non-numeric delay reads as 0.
            inAppContent.delay = object.optInt("delay");
            // A missing duration reads as -1, the same value a zero duration becomes below.
            inAppContent.duration = object.optInt("duration", -1);
            // A missing maxDisplayCount means no practical display limit.
            inAppContent.maxDisplayCount = object.optInt("maxDisplayCount", Integer.MAX_VALUE);
            inAppContent.displayArrows = object.optBoolean("displayArrows", false);
            inAppContent.deliveryType = object.optString("deliveryType");
            // The display type comes from "inAppNotificationType". A missing
            // key throws here and skips the style, image, clamping and button steps.
            inAppContent.notificationType = ChannelDefaults.DisplayType.fromString(object.getString("inAppNotificationType"));

            // style stays null when the object has no "style" key.
            inAppContent.style = InAppContentStyle.parse(object);

            // set imageURL for tablet if available
            if (EngageUtil.isTablet()) {
                String imageUrl = object.optString("tabletImageUrl");
                // An empty or missing tabletImageUrl keeps the imageUrl set by the base parse.
                if (!TextUtils.isEmpty(imageUrl)) {
                    String.format(Locale.US, "Setting tablet ImageUrl=%s", imageUrl);
                    inAppContent.imageUrl = imageUrl;
                }
            }

            // a zero duration becomes -1 (never expire); a positive
            // duration is at least 5
            if (inAppContent.duration == 0) {
                inAppContent.duration = -1;
            } else if (inAppContent.duration > 0 && inAppContent.duration < 5) {
                // Example: 3 becomes 5. Values of 5 or more, and negative values, stay as they
                // are.
                inAppContent.duration = 5;
            }

            // ensure the delay is not greater than 60
            if (inAppContent.delay > 60) {
                // Only the upper bound is enforced, so a negative delay is kept. Example: 90
                // becomes 60.
                inAppContent.delay = 60;
            }

            // Buttons take the content style's font. When the content has no style, this null
            // overwrites any font the button style had.
            String font = null;
            if (inAppContent.style != null) {
                font = inAppContent.style.font;
            }

            // An absent button leaves the field null, and toJson then leaves its key out.
            if (object.has("button1")) {
                inAppContent.button1 = InAppButton.parse(object.getJSONObject("button1"));
                // A button's style is null when its JSON has no "style" key.
                if (InAppButton.getStyle(inAppContent.button1) != null){
                    InAppStyle.setFont(InAppButton.getStyle(inAppContent.button1), font);
                    // Button text above 14 is capped at 14; smaller or zero sizes are kept.
                    // Example: 18 becomes 14, while 12 stays 12.
                    if (InAppStyle.getTextSize(InAppButton.getStyle(inAppContent.button1)) > 14) {
                        InAppStyle.setDefaultTextSize(InAppButton.getStyle(inAppContent.button1));
                    }
                }
            }
            if (object.has("button2")) {
                inAppContent.button2 = InAppButton.parse(object.getJSONObject("button2"));
                if (inAppContent.button2.style != null) {
                    InAppStyle.setFont(inAppContent.button2.style, font);
                    if (InAppStyle.getTextSize(InAppButton.getStyle(inAppContent.button2)) > 14) {
                        InAppStyle.setDefaultTextSize(InAppButton.getStyle(inAppContent.button2));
                    }
                }
            }
            if (object.has("configAction")) {
                inAppContent.configAction = InAppButton.parse(object.getJSONObject("configAction"));
            }
        } catch (Exception e) {
            String.format(Locale.US, "Error parsing InAppContent JSON=%s", object);
            Log.e("ENGAGE-InAppContent", "Error parsing InAppContent from JSON", e);
            return null;
        }
        return inAppContent;
    }

    @Override
    public final JSONObject toJson() {
        JSONObject object = super.toJson();
        try {
            // A null footer or destination leaves its key out, because put with a null value
            // removes the mapping.
            object.put("footer", this.footer);
            object.put("destination", this.destination);
            object.put("delay", this.delay);
            object.put("duration", this.duration);
            object.put("maxDisplayCount", this.maxDisplayCount);
            object.put("displayArrows", this.displayArrows);
            object.put("deliveryType", this.deliveryType);
            // notificationType must be non-null here, since the catch below handles only
            // JSONException.
            object.put("inAppNotificationType", this.notificationType.toString());
            if (this.button1 != null) {
                object.put("button1", this.button1.toJson());
            }
            if (this.button2 != null) {
                object.put("button2", this.button2.toJson());
            }
            if (this.configAction != null) {
                object.put("configAction", this.configAction.toJson());
            }
            if (this.style != null) {
                // The style goes under "style", the key that InAppContentStyle.parse reads back.
                object.put("style", this.style.toJson());
            }
        } catch (JSONException e) {
            Log.e("ENGAGE-InAppContent", "Error populating InAppContent into JSON", e);
        }
        return object;
    }

    /**
     * Stores the style information for an in-app notification.
     */
    public static class InAppStyle {

        /**
         * Text size
         */
        public int textSize;
        /**
         * Text color in hex
         */
        public String textColor;
        /**
         * Background Color in hex
         */
        public String backgroundColor;
        /**
         * Text font in InApp notification
         */
        public String font;

        /**
         * Helper method to parse the style information.
         * @param object The style information as a JSON object
         * @param serializedClass Thw serialized class
         * @return  The parsed style information.
         */
        public static InAppStyle parse(JSONObject object, Class<? extends InAppStyle> serializedClass) {
            InAppStyle style = null;
            try {
                // Returns null when there is no "style" key.
                if (object.has("style")) {
                    // Needs an accessible no-argument constructor. If a later line throws, the
                    // partly filled style is still returned.
                    style = serializedClass.newInstance();
                    // Missing keys give "" for the strings and 0 for textSize.
                    style.backgroundColor = object.getJSONObject("style").optString("backgroundColor");
                    style.textColor = object.getJSONObject("style").optString("textColor");
                    style.font = object.getJSONObject("style").optString("font");
                    style.textSize = object.getJSONObject("style").optInt("textSize");
                }
            } catch (Exception e) {
                Log.e("ENGAGE-InAppContent", "Error parsing style from json", e);
            }
            return style;
        }

        /**
         * @return  The text size of the given style
         */
        public static int getTextSize(InAppStyle style) {
            // style must be non-null.
            return style.textSize;
        }

        /**
         * Sets the text size of the given style to 14.
         * @return  The new text size
         */
        public static int setDefaultTextSize(InAppStyle style) {
            // 14 is the same threshold InAppContent.parse checks against.
            style.textSize = 14;
            return 14;
        }

        /**
         * @param font  The In App notification's text font
         * @return  The font that was set
         */
        public static String setFont(InAppStyle style, String font) {
           // A null font is stored as is, replacing any font that was parsed.
           style.font = font;
           return font;
        }

        /**
         * @return  Converted the style information to json object
         */
        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("backgroundColor", this.backgroundColor);
                obj.put("textColor", this.textColor);
                obj.put("font", this.font);
                obj.put("textSize", this.textSize);
            } catch (JSONException e) {
                Log.e("ENGAGE-InAppContent", "Error converting Style to JSON", e);
            }
            return obj;
        }
    }

    /**
     * Style information for in-app content.
     */
    public static class InAppContentStyle extends InAppStyle {
        /**
         * Footer font color in hex
         */
        public String footerColor;
        /**
         * Footer font size
         */
        public int footerSize;
        /**
         * Title color in hex
         */
        public String titleColor;
        /**
         * Title font size
         */
        public int titleSize;
        /**
         * Sub-Title color in hex
         */
        public String subtitleColor;
        /**
         * Sub-Title font size
         */
        public int subtitleSize;
        /**
         * The boolean value switch to define if the Title text appear in Center or not.
         */
        public boolean centerTitle;
        /**
         * The boolean value switch to define if the Sub-Title text appear in Center or not.
         */
        public boolean centerSubtitle;

        public boolean centerText;

        /**
         * Helper method to parse the style information.
         *
         * @param object The style information as a JSON object
         * @return The parsed style information.
         */
        public static InAppContentStyle parse(JSONObject object) {
            // The cast holds because the instance is created from InAppContentStyle.class.
            InAppContentStyle style = (InAppContentStyle) InAppStyle.parse(object, InAppContentStyle.class);
            if (style != null) {
                try {
                    JSONObject styleObj = object.getJSONObject("style");
                    style.titleColor = styleObj.optString("titleColor");
                    style.subtitleColor = styleObj.optString("subtitleColor");
                    style.footerColor = styleObj.optString("footerColor");
                    style.titleSize = styleObj.optInt("titleSize");
                    style.subtitleSize = styleObj.optInt("subtitleSize");
                    style.footerSize =styleObj.optInt("footerSize");
                    style.centerText = styleObj.optBoolean("centerText", false);
                    // Title and subtitle centring both follow centerText alone. The centerTitle
                    // and centerSubtitle keys written by toJson are never read back.
                    style.centerTitle = style.centerText;
                    style.centerSubtitle = style.centerText;
                } catch (JSONException e) {
                    String.format(Locale.US, "Error parsing InAppContentStyle JSON=%s", object);
                    Log.e("ENGAGE-InAppContent", "Error parsing InAppContentStyle", e);
                }
            }
            return style;
        }

        @Override
        public final JSONObject toJson() {
            JSONObject obj = super.toJson();
            try {
                obj.put("titleColor", this.titleColor);
                obj.put("subtitleColor", this.subtitleColor);
                obj.put("footerColor", this.footerColor);
                obj.put("titleSize", this.titleSize);
                obj.put("subtitleSize", this.subtitleSize);
                obj.put("footerSize", this.footerSize);
                obj.put("centerTitle", this.centerTitle);
                obj.put("centerSubtitle", this.centerSubtitle);
                obj.put("centerText", this.centerText);
            } catch (Exception e) {
                Log.e("ENGAGE-InAppContent", "Error converting InAppContentStyle to JSON", e);
            }
            return obj;
        }
    }

    /**
     * Style information for an in-app notification button.
     */
    public static class InAppButton extends ActionButton {
        /**
         * The style information for the button.
         */
        public InAppStyle style;

        /**
         * @return  The style information of the given button
         */
        public static InAppStyle getStyle(InAppButton button) {
            return button.style;
        }

        /**
         * Helper method to parse the button.
         *
         * @param object The JSON object containing the button.
         * @return The parsed button.
         */
        public static InAppButton parse(JSONObject object) {
            InAppButton button = (InAppButton) ActionButton.fromJson(object, InAppButton.class);
            try {
                // The button's style comes from its own "style" key and is a plain InAppStyle.
                button.style = InAppStyle.parse(object, InAppStyle.class);
            } catch (Exception e) {
                Log.e("ENGAGE-InAppContent", "Error parsing style from JSON");
            }
            return button;
        }

        @Override
        public final JSONObject toJson() {
            JSONObject obj = super.toJson();
            // A null style leaves the "style" key out.
            if (style != null) {
                try {
                    obj.put("style", style.toJson());
                } catch (JSONException e) {
                    Log.e("ENGAGE-InAppContent", "Error populating Button into JSON", e);
                }
            }
            return obj;
        }
    }
}
