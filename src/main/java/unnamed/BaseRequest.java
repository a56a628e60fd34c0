package unnamed;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.UUID;

/**
 * The device fields every SDK request body starts with. Values are captured at construction.
 */
public class BaseRequest {

    public final Context context;
    public UUID deviceInstanceId;
    public String appVersion;
    public String osVersion;
    public String sdkVersion;
    public boolean notificationStatus;
    /**
     * The device locale, e.g. "en-US".
     */
    public String endpoint;

    public BaseRequest(Context context) {
        this.context = context;
        deviceInstanceId = EngagePreferences.getInstance(context).getDeviceInstanceId();
        appVersion = EngageUtil.getAppVersion(context);
        osVersion = EngageUtil.getOsVersion();
        sdkVersion = EngageUtil.getSdkVersion();
        notificationStatus = EngageUtil.canShowNotifications(context);
        endpoint = EngageUtil.getLocaleString();
    }

    /**
     * Errors while filling are logged and the partly filled object is returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("deviceInstanceId", deviceInstanceId);
            json.put("os", "Android");
            json.put("osVersion", osVersion);
            json.put("appVersion", appVersion);
            json.put("sdkVersion", sdkVersion);
            json.put("notificationStatus", notificationStatus);
            json.put("locale", endpoint);
        } catch (Exception e) {
            Log.e("ENGAGE-BaseRequest", "Error populating JSON request", e);
        }
        return json;
    }
}
