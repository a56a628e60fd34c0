/*
 * Holds the smart-link attribution recorded for an app install and moves it to and from JSON. A
 * record is filled either from a SmartLink plus an install date, or by fromJson. toJson writes the
 * same keys that fromJson reads, with the install date as epoch milliseconds, and toString returns
 * that JSON text. Enum fields pass through toString on the way out and through each enum's own
 * lookup on the way in.
 */
package unnamed;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInstallRecord {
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
    public LaunchReason installType;
    public JSONObject   campaign;
    public JSONObject   utm;
    public JSONObject   data;
    public Date         installDate;

    public AppInstallRecord() {
    }

    /**
     * Copies the link attributes and takes the install date from the caller; installType is not
     * set here, so it stays null until assigned.
     */
    public AppInstallRecord(SmartLink link, Date installDate) {
        this.smartLinkId = link.getId();
        this.smartLinkClickId = link.getClickId();
        this.smartLinkUrl = link.getShortUrl();
        this.referrer = link.getReferrer();
        this.client = link.getClient();
        this.transactionId = link.getTransactionId();
        this.channel = link.getChannel();
        this.action = link.getAction();
        this.deeplink = link.getDeeplink();
        this.fallback = link.getFallback();
        this.fallbackUrl = link.getFallbackUrl();
        this.minimumClientVersion = link.getMinimumClientVersion();
        this.maximumClientVersion = link.getMaximumClientVersion();
        this.campaign = link.getCampaign();
        this.utm = link.getUtm();
        this.data = link.getData();
        this.installDate = installDate;
    }

    public Date getInstallDate() {
        return this.installDate;
    }

    public LaunchReason getInstallType() {
        return this.installType;
    }

    /**
     * Strict on four keys: referrer, transactionId and channel are read with getString and
     * installDate with getLong, so a missing one throws JSONException. The other strings fall back
     * to an empty string and the three objects to null.
     */
    public static AppInstallRecord fromJson(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        AppInstallRecord request = new AppInstallRecord();
        request.smartLinkId = jsonObject.optString("smartLinkId");
        request.smartLinkClickId = jsonObject.optString("smartLinkClickId");
        request.smartLinkUrl = jsonObject.optString("smartLinkUrl");
        request.referrer = jsonObject.getString("referrer");
        request.client = jsonObject.optString("client");
        request.transactionId = jsonObject.getString("transactionId");
        request.channel = jsonObject.getString("channel");
        // An empty string from a missing key is still passed to each enum lookup, so that lookup
        // decides what these fields get.
        request.action = LinkType.fromDisplayName(jsonObject.optString("action"));
        request.deeplink = jsonObject.optString("deeplink");
        request.fallback = FallbackType.fromString(jsonObject.optString("fallback"));
        request.fallbackUrl = jsonObject.optString("fallbackUrl");
        request.minimumClientVersion = jsonObject.optString("minimumClientVersion");
        request.maximumClientVersion = jsonObject.optString("maximumClientVersion");
        request.installType = LaunchReason.fromLabel(jsonObject.optString("installType"));
        request.campaign = jsonObject.optJSONObject("campaign");
        request.utm = jsonObject.optJSONObject("utm");
        request.data = jsonObject.optJSONObject("data");
        // Rebuilds the date from epoch milliseconds, matching toJson; for example 1000 becomes one
        // second after the epoch.
        request.installDate = new Date(jsonObject.getLong("installDate"));

        return request;
    }

    /**
     * Putting a null value removes that key in org.json. A null string field is therefore absent
     * here and comes back from fromJson as an empty string, or makes fromJson throw for the three
     * strictly read keys.
     */
    public final JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            result.put("smartLinkId", this.smartLinkId);
            result.put("smartLinkClickId", this.smartLinkClickId);
            result.put("smartLinkUrl", this.smartLinkUrl);
            result.put("referrer", this.referrer);
            result.put("client", this.client);
            result.put("transactionId", this.transactionId);
            result.put("channel", this.channel);
            result.put("action", this.action.toString());
            result.put("deeplink", this.deeplink);
            result.put("fallback", this.fallback.toString());
            result.put("fallbackUrl", this.fallbackUrl);
            result.put("minimumClientVersion", this.minimumClientVersion);
            result.put("maximumClientVersion", this.maximumClientVersion);
            result.put("installType", this.installType.toString());
            result.put("campaign", this.campaign);
            result.put("utm", this.utm);
            result.put("data", this.data);
            result.put("installDate", this.installDate.getTime());
        } catch (JSONException e) {
            Log.e("ENGAGE-AppInstall", "Error populating App Install Request", e);
        }

        return result;
    }

    @Override
    public String toString() {
        // Gives the compact JSON text, the same form that fromJson parses.
        return toJson().toString();
    }
}
