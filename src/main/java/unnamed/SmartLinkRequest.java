/*
 * Builds the JSON payload that reports a SmartLink click. The constructors fill the fields in
 * layers: the base one sets the click time, the URL one adds the user ids string from
 * EngagePreferences, and the SmartLink one adds the referrer, stored referrer user id, channel and
 * action. buildPayload extends the base request's JSON with these fields. It also adds two values
 * read at call time: the polling flag and a registration state derived from the stored users.
 * Errors while filling the JSON are logged, and the partly filled payload is still returned.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;

/**
 *
 * SmartLink 请求包
 *
 */
public class SmartLinkRequest extends BaseRequest {
    public static String TAG = "ENGAGE-SmartLinkRequest";

    public String referrer;
    public String advertisingId;
    public String referrerUserId;
    public Date clickDate;
    public String smartLinkUrl;
    public String userId;
    public ChannelDefaults.Channel channel;
    public ChannelDefaults.Action action;

    public SmartLinkRequest(Context context) {
        super(context);
        // The click time is fixed when the request is constructed, not when the payload is built.
        this.clickDate = new Date();
    }

    public SmartLinkRequest(Context context, String smartLinkUrl) {
        this(context);
        this.smartLinkUrl = smartLinkUrl;
        EngagePreferences preferences = EngagePreferences.getInstance(context);
        this.userId = preferences.getUserIdsString();
    }

    /**
     * The click on a SmartLink, reported on the given channel with the given action. The
     * referrerUserId is the one stored from the install referrer or the install response.
     */
    public SmartLinkRequest(Context context, SmartLink smartLink, ChannelDefaults.Channel channel, ChannelDefaults.Action action) {
        this(context, smartLink.getShortUrl());
        this.referrer = smartLink.getReferrer();
        UUID storedReferrerUserId = EngagePreferences.getInstance(context).getReferrerUserId();
        // If no referrer user id is stored, referrerUserId stays null.
        this.referrerUserId = storedReferrerUserId != null ? storedReferrerUserId.toString() : null;
        this.channel = channel;
        this.action = action;
    }

    /**
     * 将成员变量格式化为json串
     * @param context Android系统上下文
     * @return json串
     */
    public JSONObject buildPayload(Context context) {
        JSONObject payload = super.toJson();
        try {
            // org.json's put with a null value removes the key, so any null field here or below is
            // simply absent from the payload.
            payload.put("smartLinkUrl", this.smartLinkUrl);
            payload.put("userId", this.userId);
            payload.put("referrer", this.referrer);
            payload.put("channel", this.channel != null ? this.channel.toString() : null);
            payload.put("action", this.action != null ? this.action.toString() : null);
            payload.put("clickDate", this.clickDate.getTime());
            payload.put("trackUserData", EngageApp.isPollingEnabled());

            EngagePreferences preferences = EngagePreferences.getInstance(context);
            // 任一用户已认证即视为已认证
            boolean isAuthenticated = false;
            // One AUTHENTICATED user is enough; no users, or a null list, gives ANONYMOUS.
            if (preferences.hasUsers() && preferences.getUsers() != null) {
                Iterator<User> iterator = preferences.getUsers().iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getRegistrationState() == RegistrationState.AUTHENTICATED) {
                        isAuthenticated = true;
                        break;
                    }
                }
            }

            RegistrationState regState = isAuthenticated ?
                    RegistrationState.AUTHENTICATED :
                    RegistrationState.ANONYMOUS;
            payload.put("registrationState", regState.toString());

            // A null or empty advertisingId is left out of the payload.
            if (!TextUtils.isEmpty(this.advertisingId)) {
                payload.put("advertisingId", this.advertisingId);
            }
            // referrerUserId is sent only when userId is set and differs from it. For example,
            // userId "a" with referrerUserId "a" omits the field.
            if (this.userId != null && !this.userId.equals(this.referrerUserId)) {
                payload.put("referrerUserId", this.referrerUserId);
            }
        } catch (Exception e) {
            // Failures are logged rather than thrown, so callers always receive a payload.
            Log.e(TAG, "Error populating JSON SmartLink Request", e);
        }

        return payload;
    }

}
