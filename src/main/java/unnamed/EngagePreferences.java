/*
 * Wraps one private SharedPreferences file that holds SDK state. This state includes per-user JSON
 * records under keys containing "User-", a JSON array of cached in-app notifications, auth,
 * referrer, smart-link and install/update request values, and legacy flat user keys. getInstance
 * keeps one static instance and rebuilds it when it or its prefs are missing. Users are found by
 * scanning every key, so each user lookup reads the whole map. restoreUser folds the legacy flat
 * keys into a single User record and then deletes them. Most writes use apply, while setString,
 * and so saveUserSync and savePendingUnregisteredNotification, use a blocking commit.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public final class EngagePreferences {
    private static final String TAG = "ENGAGE-Preferences";
    /**
     * Process-wide instance, created lazily by getInstance or init.
     */
    public static EngagePreferences instance;
    public SharedPreferences prefs;

    public EngagePreferences(Context context) {
        this.prefs = context.getSharedPreferences("com.cybemex.engage", Context.MODE_PRIVATE);
    }

    public static EngagePreferences getInstance(Context context) {
        // Rebuilt when no instance exists or its prefs are null; otherwise the passed context is
        // not used.
        if (instance == null || instance.prefs == null) {
            instance = new EngagePreferences(context);
        }
        return instance;
    }

    /**
     * Makes sure a static instance exists, then runs the legacy-user migration on this object.
     */
    public final void init(Context ctx) {
        if (instance == null) {
            instance =  new EngagePreferences(ctx);
        }
        this.restoreUser(ctx);
    }

    public final void setString(String key, String value) {
        // commit writes synchronously and blocks the calling thread until the value is on disk.
        this.prefs.edit().putString(key, value).commit();
    }

    public final String getStringOrNull(String key) {
        return this.prefs.getString(key, null);
    }

    /**
     * Returns null when the key is absent or holds an invalid UUID, because UUID.fromString throws
     * on both null and malformed text.
     */
    public final UUID getDeviceInstanceId() {
        try {
            return UUID.fromString(getStringOrNull("deviceInstanceId"));
        } catch (Exception e) {
            return null;
        }
    }

    public final int getInt(String key) {
        return this.prefs.getInt(key, 0);
    }

    /**
     * Joins every stored user id with commas; for example, two users give "idA,idB". With no users
     * it returns the string of EngageUtil.getNilUuid().
     */
    public final String getUserIdsString() {
        List<String> userIds = new ArrayList();
        // hasUsers and getUsers each rescan all keys, so this line alone walks the map twice
        // before the loop scans it again.
        if (hasUsers() && getUsers() != null) {
            for (User u : getUsers()) {
                userIds.add(u.getUserId().toString());
            }
        }
        if (userIds.size() > 0) {
            return TextUtils.join(",",userIds);
        }
        return EngageUtil.getNilUuid().toString();
    }

    /**
     * Parses each key containing "User-" as a User, in the map's unspecified iteration order. It
     * returns null rather than an empty list when nothing matches, so callers must null-check.
     */
    public final List<User> getUsers() {
        List<User> returnValue = new ArrayList();
        Iterator i$ = this.prefs.getAll().keySet().iterator();
        while (i$.hasNext()) {
            String key = (String) i$.next();
            if (key.contains("User-")) {
                returnValue.add(User.fromJson(getStringOrEmpty(key)));
            }
        }
        if (returnValue.size() > 0) {
            return returnValue;
        }
        return null;
    }

    public final AppInstallRecord getAppInstall() {
        // Null when the key is absent or its JSON does not parse.
        if (this.prefs.contains("appInstall")) {
            try {
                return AppInstallRecord.fromJson(getStringOrEmpty("appInstall"));
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing App Install from cache", e);
            }
        }
        return null;
    }

    public final boolean isReferrerProcessed() {
        return this.prefs.getBoolean("processedInstallReferrer", false);
    }

    public final List<InAppNotification> getInAppNotifications() {
        if (this.prefs.contains("inAppNotifications")) {
            try {
                // contains was checked above, so the "[]" default is not reached; a stored empty
                // array falls through to the empty-list return.
                JSONArray cachedNotifications = new JSONArray(this.prefs.getString("inAppNotifications", "[]"));
                if (cachedNotifications.length() > 0) {
                    List<InAppNotification> notifications = new ArrayList();
                    for (int i = 0; i < cachedNotifications.length(); i++) {
                        notifications.add(InAppNotification.parse(cachedNotifications.getJSONObject(i)));
                    }
                    // Orders oldest first by getDate. Equal dates compare as 0, and
                    // Collections.sort is stable, so same-date entries keep their stored order.
                    Collections.sort(notifications, new Comparator<InAppNotification>() {
                        @Override
                        public int compare(InAppNotification n1, InAppNotification n2) {

                            if(n1.getDate().before(n2.getDate()))
                                return -1;

                            if(n1.getDate().equals(n2.getDate()))
                                return 0;

                            return 1;
                        }
                    });
                    return notifications;
                }
            } catch (JSONException e) {
                // One bad entry discards the whole read, and callers get an empty list rather than
                // a partial one.
                Log.e(TAG, "Error retrieving in app notification from cache", e);
            }
        }
        // The result is never null, which lets callers iterate it directly.
        return new ArrayList();
    }

    public final UUID getLastAuthenticatedUserId() {
        // A stored id is parsed, and an unparsable value yields null. Without a stored id, it
        // falls back to the first user from getUsers if that user is AUTHENTICATED. It saves that
        // id so later calls take this first branch.
        if (this.prefs.contains("lastAuthenticatedUserId")) {
            try {
                return UUID.fromString(getStringOrEmpty("lastAuthenticatedUserId"));
            } catch (Exception ex) {
                String.format(Locale.US, "Error parsing Last Authentication UserId UUID=%s",
                        getStringOrEmpty("lastAuthenticatedUserId"));
            }
        }
        else {
            List<User> users = getUsers();
            if (users != null && users.size() > 0 && users.get(0).getRegistrationState() == RegistrationState.AUTHENTICATED) {
                UUID id = users.get(0).getUserId();
                saveLastAuthenticatedUserId(id);
                return id;
            }
        }
        return null;
    }

    public final Date getLastPolledDate() {
        // 0 marks "never polled", so a stored value of exactly 0 also reads as null.
        long timeMillis = this.prefs.getLong("lastPolledDate", 0);
        if (timeMillis == 0) {
            return null;
        }
        return new Date(timeMillis);
    }

    /**
     * Stores the current time in epoch milliseconds.
     */
    public final void updateLastPolledDate() {
        saveLastPolledDate(new Date().getTime());
    }

    public final JSONObject getPendingUnregisteredNotification() {
        if (this.prefs.contains("pendingUnregisteredNotification")) {
            try {
                return new JSONObject(getStringOrNull("pendingUnregisteredNotification"));
            } catch (JSONException ex) {
                Log.e(TAG, String.format(Locale.US, "Error retrieving %s", "pendingUnregisteredNotification"), ex);
            }
        }
        return null;
    }

    /**
     * Deletes the legacy flat keys after migration. appVersion is not removed, so getAppVersion
     * keeps reading it.
     */
    public final void clearUserData() {
        removeKey("userId");
        removeKey("registrationStatus");
        removeKey("registrationRetry");
        removeKey("campaign");
        removeKey("delayedQueue");
        removeKey("imageQueue");
        removeKey("activeNotifications");
        removeKey("osVersion");
        removeKey("pushEnabled");
        removeKey("pushToken");
        removeKey("sdkVersion");
        removeKey("logoutQueue");
    }

    public final String getStringOrEmpty(String key) {
        return this.prefs.getString(key, "");
    }

    /**
     * The stored version string is passed through EngageUtil.removeNonDigitChars; the input is
     * empty when the key is unset.
     */
    public final String getAppVersion() {
        return EngageUtil.removeNonDigitChars(getStringOrEmpty("appVersion"));
    }

    /**
     * First write wins: once the key exists, later ids are ignored.
     */
    public final void saveFirstSmartLink(String id) {
        if (!this.prefs.contains("firstSmartLink")) {
            putStringAsync("firstSmartLink", id);
        }
    }

    public final boolean hasUsers() {
        List<User> users = getUsers();
        return users != null && users.size() > 0;
    }

    public final void setBoolean(String key, boolean value) {
        this.prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Removes the record and clears the last-authenticated id if it named this user.
     */
    public final void removeUser(UUID userId) {
        removeKey(String.format("User-%s", userId));
        clearLastAuthenticatedUserIdIfMatches(userId);
    }

    public final AppUpdateRequest getAppUpdateRequest(Context ctx) {
        if (this.prefs.contains("appUpdateRequest")) {
            try {
                AppUpdateRequest returnValue = AppUpdateRequest.fromJson(ctx, getStringOrEmpty("appUpdateRequest"));
                // One-shot read: the request is deleted only after a successful parse, and on a
                // parse error it stays stored.
                removeKey("appUpdateRequest");
                return returnValue;
            } catch (JSONException e) {
                Log.e(TAG, "Error retrieving App Update Request from cache", e);
            }
        }
        return null;
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        return this.prefs.getBoolean(key, defaultValue);
    }

    public final UUID getReferrerUserId() {
        try {
            return UUID.fromString(getStringOrNull("referrerUserId"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing key, bad JSON or any AuthToken construction error gives null.
     */
    public final AuthToken getAuthToken() {
        try {
            return new AuthToken(new JSONObject(getStringOrEmpty("authToken")));
        } catch (Exception e) {
            return null;
        }
    }

    public final void saveReferrerUserId(UUID id) {
        // id must be non-null because toString is called on it.
        putStringAsync("referrerUserId", id.toString());
    }

    /**
     * The key is "User-" plus the user id, the same form getUser, hasUser and removeUser build.
     * apply makes the write asynchronous; saveUserSync is the blocking counterpart.
     */
    public final void saveUser(User user) {
        putStringAsync(String.format("User-%s", user.getUserId()), user.toJson().toString());
    }

    /**
     * Runs only when no "User-" record exists and a legacy userId is stored, so once the migration
     * succeeds it does not run again.
     */
    public final void restoreUser(Context context) {
        if (!hasUsers() && !TextUtils.isEmpty(getStringOrEmpty("userId"))) {
            try {
                User user = new User();
                if (!TextUtils.isEmpty(getStringOrEmpty("userId"))) {
                    user.userId = UUID.fromString(getStringOrEmpty("userId"));
                }
                if (!TextUtils.isEmpty(getStringOrEmpty("registrationStatus"))) {
                    // The stored status is upper-cased to match the RegistrationState names. An
                    // unknown value throws and aborts the migration before anything is saved or
                    // cleared.
                    user.registrationState = RegistrationState.valueOf(getStringOrEmpty("registrationStatus").toUpperCase());
                }
                user.registrationRetry = getInt("registrationRetry");
                if (!TextUtils.isEmpty(getStringOrEmpty("campaign"))) {
                    user.campaign = new JSONObject(getStringOrEmpty("campaign"));
                }
                if (!TextUtils.isEmpty(getStringOrEmpty("delayedQueue"))) {
                    user.delayedQueue = getStringOrEmpty("delayedQueue");
                }
                if (!TextUtils.isEmpty(getStringOrEmpty("activeNotifications"))) {
                    user.activeNotifications = new JSONArray(getStringOrEmpty("activeNotifications"));
                }
                if (!TextUtils.isEmpty(getStringOrEmpty("appVersion"))) {
                    user.appVersion = getStringOrEmpty("appVersion");
                }
                if (!TextUtils.isEmpty(getStringOrEmpty("osVersion"))) {
                    user.osVersion = getStringOrEmpty("osVersion");
                }
                user.pushEnabled = getBoolean("pushEnabled", false);
                if (!TextUtils.isEmpty(getStringOrEmpty("pushToken"))) {
                    user.pushToken = getStringOrEmpty("pushToken");
                }
                if (!TextUtils.isEmpty(getStringOrEmpty("sdkVersion"))) {
                    user.sdkVersion = getStringOrEmpty("sdkVersion");
                }
                // The record is saved before clearUserData. An exception earlier leaves the legacy
                // keys in place and hasUsers false, so the migration is attempted again on the
                // next call.
                getInstance(context).saveUser(user);
                if (!TextUtils.isEmpty(getStringOrEmpty("logoutQueue"))) {
                    JSONObject updateStateQueue = new JSONObject();
                    try {
                        JSONObject logoutQueue = new JSONObject(getInstance(context).getStringOrEmpty("logoutQueue"));
                        // Each key of the legacy logout queue becomes an entry mapped to
                        // DEREGISTRATION. For an empty queue, names() returns null and the
                        // resulting exception is caught, so "{}" is still written.
                        for (int i = 0; i < logoutQueue.names().length(); i++) {
                            updateStateQueue.put(logoutQueue.names().getString(i), RegistrationEvent.DEREGISTRATION);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error converting failed logout failed queue to update state queue", e);
                    }
                    getInstance(context).putStringAsync("updateStateQueue", updateStateQueue.toString());
                }
                clearUserData();
            } catch (Exception e) {
                // Legacy user data that cannot be migrated is left untouched
            }
        }
    }

    public final void setPollingEnabled(boolean enabled) {
        this.prefs.edit().putBoolean("pollingEnabled", enabled).apply();
    }

    /**
     * Null when no key matches or the stored JSON fails to parse.
     */
    public final User getUser(UUID userId) {
        if (hasUser(userId)) {
            try {
                return User.fromJson(getStringOrEmpty(String.format("User-%s", userId.toString())));
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Matches by substring over every key, so any key containing "User-<id>" counts. A null id
     * gives false.
     */
    public final boolean hasUser(UUID userId) {
        if (userId != null) {
            Iterator i$ = this.prefs.getAll().keySet().iterator();
            while (i$.hasNext()) {
                if (((String) i$.next()).contains(String.format("User-%s", userId.toString()))) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void saveAppInstallRequest(AppUpdateRequest installRequest) {
        putStringAsync("appInstallRequest", installRequest.toJson().toString());
    }

    /**
     * With clear set, this behaves as a one-shot read like getAppUpdateRequest; removal happens
     * only after a successful parse.
     */
    public final AppUpdateRequest getAppInstallRequest(Context ctx, boolean clear) {
        if (this.prefs.contains("appInstallRequest")) {
            try {
                AppUpdateRequest returnValue = AppUpdateRequest.fromJson(ctx, getStringOrEmpty("appInstallRequest"));
                if (clear) {
                    removeKey("appInstallRequest");
                }
                return returnValue;
            } catch (JSONException e) {
                Log.e(TAG, "Error retrieving App Install Request from cache", e);
            }
        }
        return null;
    }

    /**
     * Null deletes the key rather than storing the text "null".
     */
    public final void saveLastAuthenticatedUserId(UUID userId) {
        if(userId == null){
            removeKey("lastAuthenticatedUserId");
            return;
        }
        this.prefs.edit().putString("lastAuthenticatedUserId", userId.toString()).apply();
    }

    public final void clearLastAuthenticatedUserIdIfMatches(UUID userId) {
        if (userId == null) {
            return;
        }
        // If no id is stored, this call can save the first AUTHENTICATED user's id through the
        // fallback in getLastAuthenticatedUserId before the comparison.
        UUID lastAuthenticatedUserId = getLastAuthenticatedUserId();
        if (userId.equals(lastAuthenticatedUserId)) {
            removeKey("lastAuthenticatedUserId");
        }
    }

    /**
     * The link is removed only when clear is set and the stored data parsed into a SmartLink.
     */
    public final SmartLink getPendingSmartLink(boolean clear) {
        if (this.prefs.contains("pendingSmartLink")) {
            try {
                String data = getStringOrEmpty("pendingSmartLink");
                SmartLink link = new SmartLink(data);

                if (clear) {
                    removeKey("pendingSmartLink");
                }
                return link;
            } catch (JSONException e) {
                Log.e(TAG, "Error retreiving pending SmartLink from cache", e);
            }
        }
        return null;
    }

    /**
     * Removes every key except the three listed, which survive a full reset.
     */
    public final void clearAll() {
        Iterator i$ = this.prefs.getAll().keySet().iterator();
        while (i$.hasNext()) {
            String key = (String) i$.next();
            if (!(key.equals("updateStateQueue") || key.equals("deviceInstanceId") || key.equals("anonymousRegistrationsEnabled"))) {
                removeKey(key);
            }
        }
    }

    public final void saveUserSync(User user) {
        setString(String.format("User-%s", user.getUserId()), user.toJson().toString());
    }

    /**
     * Keys each cached notification by the userId argument plus its content.destination, or by
     * userId alone when the destination is empty. The list is sorted oldest first, so on duplicate
     * keys the newest entry wins. For user U and id "promo" it looks up "Upromo" and falls back to
     * the entry keyed by U alone. userId must be non-null.
     */
    public final InAppNotification getInAppNotification(UUID userId, String notificationId) {
        List<InAppNotification> notifications = getInAppNotifications();
        Map<String, InAppNotification> notificationMap = new TreeMap();
        for (int i = 0; i < notifications.size(); i++) {
            InAppNotification n = notifications.get(i);
            notificationMap.put(String.format("%s%s", userId, TextUtils.isEmpty(n.content.destination) ? "" : n.content.destination), n);
        }

        InAppNotification notification = notificationMap.get(userId.toString());
        if (!TextUtils.isEmpty(notificationId)) {
            notificationId = String.format("%s%s", userId, notificationId);
        } else {
            notificationId = userId.toString();
        }
        InAppNotification matchedNotification = notificationMap.get(notificationId);
        if (matchedNotification == null && notification != null) {
            matchedNotification = notification;
        }
        return matchedNotification;
    }

    /**
     * Drops a stored entry with the same transactionId and userId, or the same non-empty
     * campaignId, then appends this one and saves. Because the save comes last, an error leaves
     * the cache unchanged.
     */
    public final void addInAppNotification(InAppNotification notification) {
        try {
            JSONArray updatedNotifications = removeInAppNotification(notification, false, true);
            updatedNotifications.put(notification.toJson());
            this.prefs.edit().putString("inAppNotifications", updatedNotifications.toString()).apply();
        } catch (Exception ex) {
            Log.e(TAG, "Error adding In-App notification", ex);
            String.format(Locale.US, "Error adding In-App notification TransactionId=%s, UserId=%s", new Object[]{notification.transactionId, notification.userId});
        }
    }

    /**
     * Removes at most one entry: the first with equal transactionId and userId, or, when
     * campaignId is true, an equal non-empty campaignId. It returns the rest as JSON in date order
     * and writes them back only when save is true.
     */
    public final JSONArray removeInAppNotification(InAppNotification notification, boolean save, boolean campaignId) {
        List<InAppNotification> storedInAppNotifications = getInAppNotifications();
        for (int i = 0; i < storedInAppNotifications.size(); i++) {
            InAppNotification inAppNotification = storedInAppNotifications.get(i);
            boolean addingNotification = inAppNotification.transactionId.equals(notification.transactionId) && inAppNotification.userId.equals(notification.userId);
            boolean updatingCampaignNotification = campaignId && !TextUtils.isEmpty(notification.campaignId) && notification.campaignId.equals(inAppNotification.campaignId);
            if (addingNotification || updatingCampaignNotification) {
                // Removing inside the indexed loop is sound only because the loop breaks right
                // after.
                storedInAppNotifications.remove(inAppNotification);
                break;
            }
        }
        JSONArray updatedNotifications = new JSONArray();
        Iterator i$ = storedInAppNotifications.iterator();
        while (i$.hasNext()) {
            updatedNotifications.put(((InAppNotification) i$.next()).toJson());
        }
        if (save) {
            this.prefs.edit().putString("inAppNotifications", updatedNotifications.toString()).apply();
        }
        return updatedNotifications;
    }

    public final void saveLastPolledDate(long date) { this.prefs.edit().putLong("lastPolledDate", date).apply(); }

    public final void putStringAsync(String key, String value) { prefs.edit().putString(key, value).apply(); }

    public final void removeKey(String key) {
        this.prefs.edit().remove(key).apply();
    }

    /**
     * Null is ignored; other values are stored with a blocking commit.
     */
    public final void savePendingUnregisteredNotification(JSONObject notification) {
        if (notification == null) {
            return;
        }
        setString("pendingUnregisteredNotification", notification.toString());
    }

    /**
     * Keeps the first pending link until getPendingSmartLink is called with clear set.
     */
    public final void saveFirstPendingSmartLink(String id) {
        if (!this.prefs.contains("pendingSmartLink")) {
            putStringAsync("pendingSmartLink", id);
        }
    }

}
