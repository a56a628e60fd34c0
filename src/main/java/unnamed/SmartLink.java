/*
 * Holds the data of a smart link click. It is built either from an app update request or from JSON
 * in which some keys are required and the rest fall back to defaults; toJson writes the fields
 * back under the same keys. Java serialization writes the plain fields normally, while the three
 * JSONObject fields are transient and go through writeObject/readObject as JSON text in the fixed
 * order data, campaign, utm.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartLink implements Serializable {
    /**
     * Parsing sets DEEPLINK when the JSON has no action key.
     */
    public LinkType action;
    public boolean appInstalled;
    public transient JSONObject campaign;
    public String channel;
    public String clickId;
    public Date clickDate;
    public String client;
    public Date createdDate;
    public transient JSONObject data;
    public String deeplink;
    public boolean deeplinkEnabled;
    public FallbackType fallback;
    public String fallbackUrl;
    public boolean expired;
    public String id;
    public String maximumClientVersion;
    public String minimumClientVersion;
    public String referrer;
    public String shortUrl;
    public String storeUrl;
    public String transactionId;
    public String updatePromptMessage;
    public String userId;
    public transient JSONObject utm;
    public boolean promptToUpdate;

    public SmartLink(AppUpdateRequest request) {
        this.id = request.smartLinkId;
        this.clickId = request.smartLinkClickId;
        this.transactionId = request.transactionId;
        this.shortUrl = request.smartLinkUrl;
        this.referrer = request.referrer;
        this.client = request.client;
        this.channel = request.channel;
        this.action = request.action;
        this.deeplink = request.deeplink;
        this.fallback = request.fallback;
        this.fallbackUrl = request.fallbackUrl;
        this.minimumClientVersion = request.minimumClientVersion;
        this.maximumClientVersion = request.maximumClientVersion;
        this.userId = request.userId;
        this.clickDate = request.clickDate;

        // Links built from a request always have deeplinkEnabled true. expired and promptToUpdate
        // stay false, and storeUrl, updatePromptMessage and createdDate stay null.
        this.deeplinkEnabled = true;
        // True only when the request's install type is LaunchReason.INSTALL.
        this.appInstalled = request.installType == LaunchReason.INSTALL;

        // These JSONObjects are assigned by reference, so the link and the request share the same
        // objects.
        this.data = request.data;
        this.campaign = request.campaign;
        this.utm = request.utm;
    }

    /**
     * Throws JSONException for malformed JSON text and for a missing required key. The referrer
     * default is null.
     */
    public SmartLink(String json) throws JSONException {
        this(new JSONObject(json), null);
    }

    public SmartLink(JSONObject json, String defaultReferrer) throws JSONException {
        try {
            this.id = json.optString("id");
            this.clickId = json.optString("clickId");
            this.client = json.optString("client");
            // transactionId, shortUrl, deeplink, fallback and fallbackUrl are required; the first
            // missing one throws, and no link is made.
            this.transactionId = json.getString("transactionId");
            this.shortUrl = json.getString("shortUrl");
            // Only an absent key falls back to defaultReferrer.
            this.referrer = json.optString("referrer", defaultReferrer);
            this.channel = json.optString("channel");
            // A present action is mapped through LinkType.fromDisplayName.
            this.action = json.has("action") ? LinkType.fromDisplayName(json.getString("action")) : LinkType.DEEPLINK;
            this.deeplink = json.getString("deeplink");
            this.fallback = FallbackType.fromString(json.getString("fallback"));
            this.fallbackUrl = json.getString("fallbackUrl");
            this.storeUrl = json.optString("storeUrl");
            this.minimumClientVersion = json.optString("minimumClientVersion");
            this.maximumClientVersion = json.optString("maximumClientVersion");
            this.updatePromptMessage = json.optString("updatePromptMessage");
            this.userId = json.optString("userId");
            // A missing clickDate becomes the time of parsing, so two parses of the same text can
            // give different dates.
            this.clickDate = new Date(json.optLong("clickDate", System.currentTimeMillis()));
            // Zero, negative or missing values give null. toJson writes a null createdDate back as
            // 0, so it survives a round trip: -5 parses to null and is written as 0.
            this.createdDate = json.optLong("createdDate", 0L) > 0 ? new Date(json.getLong("createdDate")) : null;
            this.appInstalled = json.optBoolean("appInstalled", false);
            this.deeplinkEnabled = json.optBoolean("deeplinkEnabled", true);
            this.expired = json.optBoolean("expired", false);
            this.promptToUpdate = json.optBoolean("promptToUpdate", false);
            // optJSONObject yields null when the key is absent or its value is not an object.
            this.data = json.optJSONObject("data");
            this.campaign = json.optJSONObject("campaign");
            this.utm = json.optJSONObject("utm");
        } catch (JSONException jex) {
            Log.e("ENGAGE-SmartLink", "Error creating SmartLink from JSON", jex);
            throw jex;
        }
    }

    /**
     * Same as the String constructor, offered as a static factory.
     */
    public static SmartLink parse(String jsonContent) throws JSONException {
        return new SmartLink(jsonContent);
    }

    /**
     * The getters return the field objects themselves, so changing a returned JSONObject changes
     * this link.
     */
    public JSONObject getCampaign() {
        return this.campaign;
    }

    public String getChannel() {
        return this.channel;
    }

    public String getClickId() {
        return this.clickId;
    }

    public String getClient() {
        return this.client;
    }

    public JSONObject getData() {
        return this.data;
    }

    public LinkType getAction() {
        return this.action;
    }

    public String getDeeplink() {
        return this.deeplink;
    }

    public FallbackType getFallback() {
        return this.fallback;
    }

    public String getFallbackUrl() {
        return this.fallbackUrl;
    }

    public String getId() {
        return this.id;
    }

    public String getMaximumClientVersion() {
        return this.maximumClientVersion;
    }

    public String getMinimumClientVersion() {
        return this.minimumClientVersion;
    }

    public String getReferrer() {
        return this.referrer;
    }

    public String getShortUrl() {
        return this.shortUrl;
    }

    public String getStoreUrl() {
        return this.storeUrl;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public String getUserId() {
        return this.userId;
    }

    public JSONObject getUtm() {
        return this.utm;
    }

    /**
     * Any failure is logged and the partly filled object is returned instead of being thrown.
     */
    public JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("id", this.id);
            jSONObject.put("clickId", this.clickId);
            jSONObject.put("client", this.client);
            jSONObject.put("transactionId", this.transactionId);
            jSONObject.put("shortUrl", this.shortUrl);
            jSONObject.put("referrer", this.referrer);
            jSONObject.put("channel", this.channel);
            jSONObject.put("action", this.action != null ? this.action.toString() : null);
            jSONObject.put("deeplink", this.deeplink);
            jSONObject.put("fallback", this.fallback);
            jSONObject.put("fallbackUrl", this.fallbackUrl);
            jSONObject.put("storeUrl", this.storeUrl);
            jSONObject.put("minimumClientVersion", this.minimumClientVersion);
            jSONObject.put("maximumClientVersion", this.maximumClientVersion);
            jSONObject.put("updatePromptMessage", this.updatePromptMessage);
            jSONObject.put("userId", this.userId);
            // A null clickDate leaves the key out, as a null action does.
            jSONObject.put("clickDate", this.clickDate != null ? Long.valueOf(this.clickDate.getTime()) : null);
            // A null createdDate is written as 0, which the parsing constructor reads back as
            // null.
            jSONObject.put("createdDate", this.createdDate != null ? this.createdDate.getTime() : 0L);
            jSONObject.put("appInstalled", this.appInstalled);
            jSONObject.put("deeplinkEnabled", this.deeplinkEnabled);
            jSONObject.put("appInstalled", this.appInstalled);
            jSONObject.put("expired", this.expired);
            jSONObject.put("promptToUpdate", this.promptToUpdate);
            // Under org.json, put with a null value removes the key, so absent JSON fields are
            // left out of the output.
            jSONObject.put("data", this.data);
            jSONObject.put("campaign", this.campaign);
            jSONObject.put("utm", this.utm);
        } catch (Exception ex) {
            Log.e("ENGAGE-SmartLink", "Error converting SmartLink to JSON", ex);
        }
        return jSONObject;
    }

    /**
     * The JSON fields (data, campaign, utm) are not Serializable: they are written as JSON text.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // defaultWriteObject must come first; readObject reads the default fields and then the
        // three strings in this same order.
        out.defaultWriteObject();
        // Null is written as a null object, which readJson turns back into null.
        out.writeObject(data != null ? data.toString() : null);
        out.writeObject(campaign != null ? campaign.toString() : null);
        out.writeObject(utm != null ? utm.toString() : null);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // JSON text that no longer parses is reported as an IOException wrapping the
        // JSONException, since readObject may only throw IOException or ClassNotFoundException.
        try {
            data = readJson(in);
            campaign = readJson(in);
            utm = readJson(in);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject readJson(ObjectInputStream in) throws IOException, ClassNotFoundException, JSONException {
        String json = (String) in.readObject();
        return json != null ? new JSONObject(json) : null;
    }
}
