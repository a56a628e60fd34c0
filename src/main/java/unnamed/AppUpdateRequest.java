package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An install or update event for APP_INSTALL_URL, with the SmartLink that led to it when there is
 * one. Install requests come from the Play install referrer, update requests from the pending
 * SmartLink. Stored requests round trip through toJson and fromJson.
 */
public class AppUpdateRequest extends BaseRequest {
    public String       smartLinkId;
    public String       smartLinkClickId;
    public String       smartLinkUrl;
    public String       referrer;
    public String       client;
    public String       transactionId;
    public String       channel;
    public LinkType     action;
    public String       deeplink;
    public FallbackType fallback;
    public String       fallbackUrl;
    public String       minimumClientVersion;
    public String       maximumClientVersion;
    public String       userId;
    public String       referrerUserId;
    public Date         clickDate;
    public JSONObject   campaign;
    public JSONObject   utm;
    public JSONObject   data;
    public LaunchReason installType;
    public Date         installDate;
    public boolean      smartLinkAttached;
    public boolean      checkPendingSmartLink;
    public int          retryCount;

    private AppUpdateRequest(Context context) {
        super(context);
    }

    /**
     * An install request from the Play install referrer, a query string such as
     * "smartLinkId=...&transactionId=...&utm_source=...". Keys carry the names of the fields here;
     * utm_* keys go into utm, and campaign and data hold JSON objects. A SmartLink is attached when
     * the referrer names a smartLinkId.
     */
    public AppUpdateRequest(Context context, String referrer) {
        super(context);
        this.referrer = referrer != null ? referrer : "";
        this.installType = LaunchReason.INSTALL;
        this.installDate = getFirstInstallDate(context);
        JSONObject params = new JSONObject();
        JSONObject utmParams = new JSONObject();
        // A malformed parameter is logged and skipped.
        for (String pair : this.referrer.split("&")) {
            int split = pair.indexOf('=');
            if (split <= 0) {
                continue;
            }
            try {
                String name = URLDecoder.decode(pair.substring(0, split), "UTF-8");
                String value = URLDecoder.decode(pair.substring(split + 1), "UTF-8");
                if (name.startsWith("utm_")) {
                    utmParams.put(name, value);
                } else if ("campaign".equals(name) || "data".equals(name)) {
                    params.put(name, new JSONObject(value));
                } else {
                    params.put(name, value);
                }
            } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
                Log.e("ENGAGE-AppInstall", "Error parsing install referrer parameter", e);
            }
        }
        if (utmParams.length() > 0) {
            try {
                params.put("utm", utmParams);
            } catch (JSONException e) {
                Log.e("ENGAGE-AppInstall", "Error parsing install referrer", e);
            }
        }
        readLinkFields(params);
        if (this.clickDate == null) {
            this.clickDate = this.installDate;
        }
        this.smartLinkAttached = !TextUtils.isEmpty(this.smartLinkId);
    }

    /**
     * An update (or other launch) request. The SmartLink, when given, is attached with its fields.
     * checkPendingSmartLink asks the server to look for a SmartLink waiting for this device.
     */
    public AppUpdateRequest(Context context, LaunchReason installType, SmartLink smartLink, boolean checkPendingSmartLink) {
        super(context);
        this.installType = installType;
        this.installDate = new Date();
        this.checkPendingSmartLink = checkPendingSmartLink;
        UUID storedReferrerUserId = EngagePreferences.getInstance(context).getReferrerUserId();
        this.referrerUserId = storedReferrerUserId != null ? storedReferrerUserId.toString() : null;
        if (smartLink != null) {
            this.smartLinkAttached = true;
            this.smartLinkId = smartLink.getId();
            this.smartLinkClickId = smartLink.getClickId();
            this.smartLinkUrl = smartLink.getShortUrl();
            this.referrer = smartLink.getReferrer();
            this.client = smartLink.getClient();
            this.transactionId = smartLink.getTransactionId();
            this.channel = smartLink.getChannel();
            this.action = smartLink.getAction();
            this.deeplink = smartLink.getDeeplink();
            this.fallback = smartLink.getFallback();
            this.fallbackUrl = smartLink.getFallbackUrl();
            this.minimumClientVersion = smartLink.getMinimumClientVersion();
            this.maximumClientVersion = smartLink.getMaximumClientVersion();
            this.userId = smartLink.getUserId();
            this.clickDate = smartLink.clickDate;
            this.campaign = smartLink.getCampaign();
            this.utm = smartLink.getUtm();
            this.data = smartLink.getData();
        }
        fillDefaults();
    }

    /**
     * Reads a request written by toJson. Throws JSONException for text that is not a JSON object.
     */
    public static AppUpdateRequest fromJson(Context context, String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        AppUpdateRequest request = new AppUpdateRequest(context);
        request.readLinkFields(jsonObject);
        request.referrer = jsonObject.optString("referrer", null);
        request.appVersion = jsonObject.optString("appVersion", request.appVersion);
        request.installType = LaunchReason.fromLabel(jsonObject.optString("installType"));
        request.installDate = jsonObject.has("installDate") ? new Date(jsonObject.getLong("installDate")) : new Date();
        request.smartLinkAttached = jsonObject.optBoolean("smartLinkAttached", false);
        request.checkPendingSmartLink = jsonObject.optBoolean("checkPendingSmartLink", false);
        request.retryCount = jsonObject.optInt("retryCount", 0);
        return request;
    }

    /**
     * The link fields, under the same keys in the referrer and in toJson. A missing action reads
     * as DEEPLINK and a missing fallback as WEB, as in SmartLink.
     */
    private void readLinkFields(JSONObject json) {
        this.smartLinkId = json.optString("smartLinkId", null);
        this.smartLinkClickId = json.optString("smartLinkClickId", null);
        this.smartLinkUrl = json.optString("smartLinkUrl", null);
        this.client = json.optString("client", null);
        this.transactionId = json.optString("transactionId", null);
        this.channel = json.optString("channel", null);
        this.action = LinkType.fromDisplayName(json.optString("action", null));
        this.deeplink = json.optString("deeplink", null);
        this.fallback = FallbackType.fromString(json.optString("fallback", null));
        this.fallbackUrl = json.optString("fallbackUrl", null);
        this.minimumClientVersion = json.optString("minimumClientVersion", null);
        this.maximumClientVersion = json.optString("maximumClientVersion", null);
        this.userId = json.optString("userId", null);
        this.referrerUserId = json.optString("referrerUserId", null);
        long click = json.optLong("clickDate", 0L);
        this.clickDate = click > 0 ? new Date(click) : null;
        this.campaign = json.optJSONObject("campaign");
        this.utm = json.optJSONObject("utm");
        this.data = json.optJSONObject("data");
        fillDefaults();
    }

    /**
     * Every request has a transactionId (a new one when none came) and a channel (APP by default).
     */
    private void fillDefaults() {
        if (TextUtils.isEmpty(this.transactionId)) {
            this.transactionId = EngageUtil.generateUuid();
        }
        if (TextUtils.isEmpty(this.channel)) {
            this.channel = ChannelDefaults.Channel.APP.toString();
        }
    }

    /**
     * When the app was first installed; now when the package manager does not know.
     */
    private static Date getFirstInstallDate(Context context) {
        try {
            return new Date(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return new Date();
        }
    }

    public final void incrementRetryCount() {
        this.retryCount++;
    }

    /**
     * The device fields of BaseRequest and the request's own; null fields are left out. Dates are
     * epoch milliseconds.
     */
    @Override
    public JSONObject toJson() {
        JSONObject result = super.toJson();
        try {
            result.put("smartLinkId", this.smartLinkId);
            result.put("smartLinkClickId", this.smartLinkClickId);
            result.put("smartLinkUrl", this.smartLinkUrl);
            result.put("referrer", this.referrer);
            result.put("client", this.client);
            result.put("transactionId", this.transactionId);
            result.put("channel", this.channel);
            result.put("action", this.action != null ? this.action.toString() : null);
            result.put("deeplink", this.deeplink);
            result.put("fallback", this.fallback != null ? this.fallback.toString() : null);
            result.put("fallbackUrl", this.fallbackUrl);
            result.put("minimumClientVersion", this.minimumClientVersion);
            result.put("maximumClientVersion", this.maximumClientVersion);
            result.put("userId", this.userId);
            result.put("referrerUserId", this.referrerUserId);
            result.put("clickDate", this.clickDate != null ? this.clickDate.getTime() : null);
            result.put("campaign", this.campaign);
            result.put("utm", this.utm);
            result.put("data", this.data);
            result.put("installType", this.installType != null ? this.installType.toString() : null);
            result.put("installDate", this.installDate != null ? this.installDate.getTime() : null);
            result.put("smartLinkAttached", this.smartLinkAttached);
            result.put("checkPendingSmartLink", this.checkPendingSmartLink);
            result.put("retryCount", this.retryCount);
        } catch (JSONException e) {
            Log.e("ENGAGE-AppInstall", "Error populating App Install Request", e);
        }
        return result;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
