/*
 * Builds the registration payload for one user. The constructor gathers the push token, event,
 * state, permission flags, the local registration time and the user's stored retry count. It may
 * also take a referrer id once from preferences. toJson then writes these values over the base
 * request JSON and adds the campaign only for push-disabled events.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public final class RegistrationRequest extends BaseRequest {

    public static String TAG = "ENGAGE-RegRequest";

    public String pushToken;

    public RegistrationEvent registrationEvent;

    public RegistrationState userType;

    public Boolean locationEnabled;

    public Boolean biometricsEnabled;

    public Boolean smsEnabled;

    public UUID userId;

    public String registrationDate;

    public Boolean backgroundRefreshEnabled;

    public int retry;

    public UUID referrerUserId;

    public RegistrationRequest(Context context, UUID userId, String pushToken, RegistrationEvent event, RegistrationState state) {
        super(context);
        User user = EngagePreferences.getInstance(context).getUser(userId);

        this.pushToken = pushToken;
        this.userId = userId;
        this.registrationEvent = event;
        this.userType = state;
        locationEnabled = EngageUtil.hasLocationPermission(context);
        biometricsEnabled = EngageUtil.isEnabled();
        smsEnabled = EngageUtil.hasReceiveSmsPermission(context);
        registrationDate = EngageUtil.getLocalTime();
        // A user with no stored record starts at retry 0.
        this.retry = user != null ? user.registrationRetry : 0;

        //Capture referrer userId if applicable from temporary SmartLink userId
        // AND does our current user != the temporary SmartLink userId!
        UUID referrerUserId = EngagePreferences.getInstance(context).getReferrerUserId();
        // The temporary key is read only when no referrer is already stored and the key is
        // non-empty.
        if (referrerUserId == null && !TextUtils.isEmpty(EngagePreferences.getInstance(context).getStringOrEmpty("temporarySmartLinkUserId"))) {
            String tempSmartLinkUser = EngagePreferences.getInstance(context).getStringOrEmpty("temporarySmartLinkUserId");
            try {
                referrerUserId = UUID.fromString(tempSmartLinkUser);
            }
            catch (Exception ex) {
                String.format(Locale.US, "Error parsing temporary SmartLink USerId=%s", tempSmartLinkUser);
                Log.w(TAG, "Unable to parse temporary SmartLink userId");
            }

            // The key is removed even when parsing fails, so a bad value is used at most once and
            // is not retried.
            EngagePreferences.getInstance(context).removeKey("temporarySmartLinkUserId");
        }

        // The referrer is kept only for authenticated users and only when it differs from the
        // user's own id. This stops a user from being recorded as their own referrer.
        if (state == RegistrationState.AUTHENTICATED && referrerUserId != null && userId != null && !userId.equals(referrerUserId)) {
            this.referrerUserId = referrerUserId;
        }
    }

    /**
     * Reads the user again from preferences, because the campaign is taken when the request is
     * sent, not when it is built.
     */
    public final JSONObject toJson(Context context) {
        JSONObject json = super.toJson();
        try {
            // With org.json, putting a null value removes the key, so a null push token or a null
            // Boolean flag is left out of the payload instead of being written as null.
            json.put("pushToken", pushToken);
            json.put("userId", userId);
            // If the event or state is null, toString throws here. The catch then logs the error
            // and returns the JSON built up to this point.
            json.put("event", registrationEvent.toString());
            json.put("state", userType.toString());
            json.put("registrationDate", registrationDate);
            json.put("retry", retry);

            json.put("locationEnabled", locationEnabled);
            json.put("biometricsEnabled", biometricsEnabled);
            json.put("smsEnabled", smsEnabled);
            json.put("backgroundRefreshEnabled", backgroundRefreshEnabled);

            User user = EngagePreferences.getInstance(context).getUser(userId);

            // The campaign is sent only for PUSH_DISABLED events and only when the stored user has
            // one.
            if (RegistrationEvent.PUSH_DISABLED.equals(registrationEvent)) {
                if (user != null && user.campaign != null) {
                    json.put("campaign", user.campaign);
                }
            }

            if (this.referrerUserId != null) {
                json.put("referrerUserId", this.referrerUserId);
            }

            String.format("Registration request : %s", json);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error populating JSON registration Request", e);
        }

        return json;
    }
}
