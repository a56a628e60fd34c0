/*
 * Holds a user's registration and push state and converts it to and from JSON. fromJson requires
 * userId, appVersion, osVersion, pushToken, sdkVersion and pushEnabled, while toJson leaves out
 * empty or null optional fields, so a round trip keeps missing values missing. Active
 * notifications are kept as a raw JSONArray and turned into StoredNotification objects only when
 * asked for.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class User {
  private final static String TAG = "ENGAGE-User";

  public UUID userId;
  public RegistrationState registrationState;
  public String appVersion;
  public String osVersion;
  public String pushToken;
  public String sdkVersion;
  public String locale;
  public boolean pushEnabled;
  public int registrationRetry;
  public long registrationTimestamp;
  public JSONObject campaign;
  public String delayedQueue;
  public JSONArray activeNotifications;

  /**
   * Returns null instead of throwing when the text is not JSON, a required key is missing or
   * userId is not a valid UUID.
   */
  public static User fromJson(String userJson) {
    try {
      JSONObject json = new JSONObject(userJson);
      User user = new User();
      user.userId = UUID.fromString(json.getString("userId"));
      // Users stored without a registrationState are treated as ANONYMOUS.
      user.registrationState = RegistrationState.fromString(json.optString("registrationState", RegistrationState.ANONYMOUS.toString()));
      user.appVersion = json.getString("appVersion");
      user.osVersion = json.getString("osVersion");
      user.pushToken = json.getString("pushToken");
      user.sdkVersion = json.getString("sdkVersion");
      user.locale = json.optString("locale");
      user.pushEnabled = json.getBoolean("pushEnabled");

      if (json.has("campaign")) {
        user.campaign = json.getJSONObject("campaign");
      }
      if (json.has("delayedQueue")) {
        user.delayedQueue = json.getString("delayedQueue");
      }
      if (json.has("activeNotifications")) {
        user.activeNotifications = json.getJSONArray("activeNotifications");
      }
      // Retry count and timestamp default to zero when absent.
      user.registrationRetry = json.optInt("registrationRetry",0);
      user.registrationTimestamp = json.optLong("registrationTimestamp", 0);

      return user;
    } catch (Exception e) {
      Log.e(TAG, "Error parsing user json", e);
      return null;
    }
  }

  /**
   * A failing put, such as a null userId or registrationState throwing in toString, is logged and
   * the partly filled object is still returned.
   */
  public final JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("userId", getUserId().toString());
      json.put("registrationState", getRegistrationState().toString());
      json.put("appVersion", appVersion);
      json.put("osVersion", osVersion);
      json.put("pushToken", pushToken);
      json.put("sdkVersion", sdkVersion);
      json.put("pushEnabled", pushEnabled);

      // Empty locale and delayedQueue are omitted, which fromJson reads back as an empty locale
      // and a null queue.
      if (!TextUtils.isEmpty(locale)) {
        json.put("locale", locale);
      }
      if (campaign != null) {
        json.put("campaign", campaign);
      }
      if (!TextUtils.isEmpty(delayedQueue)) {
        json.put("delayedQueue", delayedQueue);
      }
      if (activeNotifications != null) {
        json.put("activeNotifications", activeNotifications);
      }
      json.put("registrationRetry", registrationRetry);
      json.put("registrationTimestamp", registrationTimestamp);
    } catch (Exception ex) {
      Log.e(TAG, "Error populating user json", ex);
    }
    return json;
  }

  public UUID getUserId() {
    return userId;
  }

  /**
   * Builds a fresh list on each call, so changes to the list are not stored until it is passed to
   * updateActiveNotifications.
   */
  public final List<ActiveNotificationStore.StoredNotification> getNotifications() {
    List<ActiveNotificationStore.StoredNotification> notifications = new ArrayList<>();
    if (activeNotifications != null) {
      try {
        for (int i = 0; i < activeNotifications.length(); i++) {
          ActiveNotificationStore.StoredNotification activeNotification = new ActiveNotificationStore.StoredNotification(activeNotifications.getJSONObject(i));
          notifications.add(activeNotification);
        }
      } catch (Exception e) {
        Log.e(TAG,"Error creating list of active notifications",e);
      }
    }
    return notifications;
  }

  /**
   * Replaces the whole stored array with the given list, then saves this user, so the list must
   * include every notification to keep.
   */
  public final void updateActiveNotifications(Context ctx, List<ActiveNotificationStore.StoredNotification> notifications) {
    JSONArray updatedActive = new JSONArray();
    for (ActiveNotificationStore.StoredNotification an : notifications) {
      updatedActive.put(an.toJson());
    }
    activeNotifications = updatedActive;
    EngagePreferences.getInstance(ctx).saveUser(this);
  }

  public RegistrationState getRegistrationState() {
    return registrationState;
  }
}
