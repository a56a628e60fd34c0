/*
 * Holds one button's label, targets, dismiss flag, action and optional extra data, and converts it
 * to and from a JSONObject. fromJson builds an instance of the given subclass, prefers a label
 * keyed by the device language, and returns null if any step throws; toJson writes the fields back
 * under the plain keys.
 */
package unnamed;

import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

public class ActionButton {

    // The text to display on the button
    public String label;
    // The URL to invoke
    public String launchUrl;
    // The deeplink to invoke
    public String deeplink;
    public boolean dismiss;
    public ActionType action;
    // an optional bit of JSON meta data
    public JSONObject data;

    // Static helper methods
    public static ActionButton fromJson(JSONObject json, Class<? extends ActionButton> cls) {
        // A language code such as "en" makes fromJson look for the key "label_en" first.
        String locale = Locale.getDefault().getLanguage();

        try {
            // cls needs an accessible no-argument constructor; if it lacks one, the exception is
            // caught and null is returned.
            ActionButton button = cls.newInstance();
            // populate from JSON
            if (json.has(String.format("label_%s", locale))) {
                button.label = json.optString(String.format("label_%s", locale));
            }
            else {
                button.label = json.has("label")
                        ? json.optString("label")
                        : null;
            }
            button.launchUrl = json.optString("launchUrl", null);
            button.deeplink = json.optString("deeplink", null);
            // A missing "dismiss" key defaults to true, and a missing "action" key defaults to
            // "dismiss".
            button.dismiss = json.optBoolean("dismiss", true);
            button.action = ActionType.fromString(json.optString("action", "dismiss"));
            button.data = json.optJSONObject("data");

            return button;
        } catch (Exception ex) {
            Log.e("ENGAGE-BaseButton", "Error creating button from JSON", ex);
        }

        return null;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("label", label);
            // If action is null, the exception is caught, so the returned object holds only the
            // label.
            json.put("action", action.toString());
            // Putting a null value removes the key, so unset targets and data are left out of the
            // output.
            json.put("launchUrl", launchUrl);
            json.put("deeplink", deeplink);
            json.put("dismiss", dismiss);
            json.put("data", data);
        } catch (Exception ex) {
            Log.e("ENGAGE-BaseButton", "Error populating button from JSON", ex);
        }

        return json;
    }
}
