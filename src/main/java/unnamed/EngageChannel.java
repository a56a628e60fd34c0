/*
 * Reads a notification channel definition from JSON into public fields, requiring id, name and
 * description and defaulting the others.
 */
package unnamed;

import android.app.NotificationManager;
import android.util.Log;

import com.android.volley.VolleyLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notification channel settings parsed from a json channel definition.
 */
public final class EngageChannel {
    public String channelId;
    public String name;
    public String description;
    public String lightColor;
    public int importance;
    public boolean vibrate;
    public long[] vibrationPattern;
    public boolean enableLights;

    public EngageChannel(JSONObject jsonChannel) {
      try {
        this.channelId = jsonChannel.getString("id");
        this.name = jsonChannel.getString("name");
        this.description = jsonChannel.getString("description");
        // lightColor becomes an empty string when absent.
        this.lightColor = jsonChannel.optString("lightColor");
        // Importance defaults to IMPORTANCE_HIGH; vibration and lights default to on.
        this.importance = jsonChannel.optInt("importance", NotificationManager.IMPORTANCE_HIGH);
        this.vibrate = jsonChannel.optBoolean("vibrate", true);
        this.enableLights = jsonChannel.optBoolean("enableLights", true);
        if (jsonChannel.has("vibrationPattern")) {
          JSONArray jsonPattern = jsonChannel.getJSONArray("vibrationPattern");
          this.vibrationPattern = new long[jsonPattern.length()];
          // Each entry is read with getLong, so a non-numeric value throws partway, leaving later
          // slots at zero.
          for(int i = 0; i < jsonPattern.length(); i++) {
            this.vibrationPattern[i] = jsonPattern.getLong(i);
          }
        } else {
          this.vibrationPattern = ChannelDefaults.DEFAULT_VIBRATION_PATTERN;
        }
      } catch (Exception e) {
        Log.e(VolleyLog.TAG,"Error parsing engage channels",e);
      }
    }

  }
