/*
 * Keeps, per user, a persisted list of the notifications currently shown, and tears them down
 * again. addNotification turns a ForegroundPayload into a StoredNotification and saves it through
 * the user's updateActiveNotifications. The find and remove methods read that same list from
 * User.getNotifications. Removal goes through cancelNotification, which needs the static managers
 * and dispatcher that init sets: it cancels the shown notification and its alarm and reports a
 * DeliveryEvent. Removed transactions are also recorded in clearedKeys so isCleared can recognise
 * them later.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveNotificationStore {
    public static NotificationManager notificationManager;
    public static AlarmManager alarmManager;
    public static ComponentLifecycle dispatcher;
    public static String TAG = "ENGAGE-ActiveNotifManager";
    /**
     * In-memory record of "<userId>-<transactionId>" keys written by markCleared; in this class
     * entries are only added, and the list is not persisted.
     */
    public static final List<String> clearedKeys = new ArrayList<>();

    /**
     * JSON-serialisable snapshot of a shown notification, holding the ids used to find it again
     * (template, transaction, collapse key, notification id) and the request code used to rebuild
     * its alarm PendingIntent.
     */
    public static final class StoredNotification {
        public String templateId;
        public String transactionId;
        public String client;
        public String type;
        public String text;
        public String title;
        public String subtitle;
        public String collapseKey;
        public UUID userId;
        public boolean taggedUser;
        public int notificationId;
        public int requestCode;
        public BaseNotification.Campaign campaign;
        public BaseNotification.UtmParams utm;
        public Date sentDate;

        /**
         * Copies from the payload and its content; type is kept in its string form so it can
         * round-trip through JSON.
         */
        public StoredNotification(ForegroundPayload payload, int notificationId, int requestCode) {
            this.templateId = payload.content.templateId;
            this.transactionId = payload.transactionId;
            this.client = payload.client;
            this.type = payload.type.toString();
            this.text = payload.content.text;
            this.title = payload.content.title;
            this.subtitle = payload.content.subtitle;
            this.collapseKey = payload.collapseKey;
            this.userId = payload.userId;
            this.taggedUser = payload.taggedUser;
            this.notificationId = notificationId;
            this.requestCode = requestCode;
            this.campaign = payload.campaign;
            this.utm = payload.utm;
            this.sentDate = payload.getSentDate();
        }

        public final JSONObject toJson() {
            JSONObject json = new JSONObject();

            try {
                json.put("templateId", templateId);
                json.put("transactionId", transactionId);
                json.put("client", client);
                json.put("type", type);
                json.put("text", text);
                json.put("title", title);
                json.put("subtitle", subtitle);
                json.put("collapseKey", collapseKey);
                json.put("userId", userId.toString());
                json.put("taggedUser", taggedUser);
                json.put("notificationId", notificationId);
                json.put("requestCode", requestCode);
                if (campaign != null) json.put("campaign", campaign.toJson());
                if (utm != null) json.put("utm", utm.toJson());
                // sentDate is written in ChannelDefaults.dateFormat, the format the JSON
                // constructor parses; a null value passed to put makes org.json drop the key.
                json.put("sentDate", sentDate != null ? EngageUtil.formatDate(ChannelDefaults.dateFormat, sentDate) : null);
            } catch (JSONException ignored) {
                json = new JSONObject();
            }

            return json;
        }

        /**
         * Reverses toJson. templateId, transactionId, client, type, text, title, userId,
         * taggedUser, both ints and sentDate are required and throw JSONException when missing.
         * subtitle and collapseKey fall back to "" rather than null, and campaign and utm receive
         * null from optJSONObject when absent.
         */
        public StoredNotification(JSONObject json) throws JSONException {
            this.templateId = json.getString("templateId");
            this.transactionId = json.getString("transactionId");
            this.client = json.getString("client");
            this.type = json.getString("type");
            this.text = json.getString("text");
            this.title = json.getString("title");
            this.subtitle = json.optString("subtitle");
            this.collapseKey = json.optString("collapseKey");
            this.userId = UUID.fromString(json.getString("userId"));
            this.taggedUser = json.getBoolean("taggedUser");
            this.notificationId = json.getInt("notificationId");
            this.requestCode = json.getInt("requestCode");
            this.campaign = BaseNotification.Campaign.fromJson(json.optJSONObject("campaign"));
            this.utm = BaseNotification.UtmParams.fromJson(json.optJSONObject("utm"));
            sentDate = EngageUtil.parseDate(ChannelDefaults.dateFormat, json.getString("sentDate"));
        }
    }

    /**
     * Must run before cancelNotification or cancelUpdatedNotifications, which use these static
     * fields without null checks.
     */
    public static void init(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        dispatcher = new NotificationSinkImpl();
    }

    /**
     * Returns the first entry whose templateId matches ignoring case, or null for a null or empty
     * id or no match; it holds the class lock that addNotification also takes.
     */
    public static StoredNotification findByTemplateId(String templateId, User user) {
        if (TextUtils.isEmpty(templateId)) return null;
        synchronized (ActiveNotificationStore.class) {
            for (StoredNotification sNotif : user.getNotifications()) {
                if (templateId.equalsIgnoreCase(sNotif.templateId)) return sNotif;
            }
        }
        return null;
    }

    /**
     * Same lookup by transactionId, also ignoring case.
     */
    public static StoredNotification findByTransactionId(String transactionId, User user) {
        if (TextUtils.isEmpty(transactionId)) return null;
        synchronized (ActiveNotificationStore.class) {
            for (StoredNotification sNotif : user.getNotifications()) {
                if (transactionId.equalsIgnoreCase(sNotif.transactionId)) return sNotif;
            }
        }
        return null;
    }

    /**
     * Same lookup by collapseKey, but this comparison is case-sensitive.
     */
    public static StoredNotification findByCollapseKey(String collapseKey, User user) {
        if (TextUtils.isEmpty(collapseKey)) return null;
        synchronized (ActiveNotificationStore.class) {
            for (StoredNotification sNotif : user.getNotifications()) {
                if (collapseKey.equals(sNotif.collapseKey)) return sNotif;
            }
        }
        return null;
    }

    /**
     * The user is looked up by payload.userId, and if none exists the entry is dropped. The append
     * and the persist both happen under the class lock.
     */
    public static void addNotification(final Context context, ForegroundPayload payload, int notificationId, int requestCode) {
        final StoredNotification sn = new StoredNotification(payload, notificationId, requestCode);
        User user = EngagePreferences.getInstance(context).getUser(payload.userId);
        synchronized (ActiveNotificationStore.class) {
            if (user != null) {
                List<StoredNotification> storedNotificationList = user.getNotifications();
                storedNotificationList.add(sn);
                user.updateActiveNotifications(context, storedNotificationList);
            }
        }
    }

    /**
     * The "engageNotificationAction" extra holds a marshalled NotificationAction whose user,
     * template and transaction ids select the entry. Only the first entry matching either id,
     * ignoring case, is removed, and the list is persisted even when nothing matched. Any failure,
     * such as a missing extra or a malformed user UUID, is logged with the transaction id and not
     * thrown. The shown notification and its alarm are left alone.
     */
    public static void clearNotification(final Context context, Intent intent) {
        NotificationAction notificationAction = null;
        try {
            notificationAction = EngageUtil.bytesToParcelable(
                            intent.getByteArrayExtra("engageNotificationAction"), NotificationAction.CREATOR);
            EngagePreferences prefs = EngagePreferences.getInstance(context);
            User user = prefs.getUser(UUID.fromString(notificationAction.getUserId()));
            if (user != null) {
                List<StoredNotification> snList = user.getNotifications();
                for (int i = 0; i < snList.size(); i++) {
                    StoredNotification sNotif = snList.get(i);
                    if (sNotif.templateId.equalsIgnoreCase(notificationAction.getTemplateId())
                            || sNotif.transactionId.equalsIgnoreCase(notificationAction.getTransactionId())) {
                        // Breaking right after the removal means only one entry goes, so the index
                        // shift does not matter.
                        snList.remove(i);
                        break;
                    }
                }
                user.updateActiveNotifications(context, snList);
            }
        }
        catch (Exception ex) {
            Log.e(TAG, String.format(Locale.US, "Error in clearing notification with Transaction Id : %s",
                    notificationAction != null ? notificationAction.getTransactionId() : null), ex);
        }
    }

    /**
     * Removes every entry whose collapse key, template id, transaction id or notification id (as a
     * string) equals idOrKey exactly; for example, "42" matches notificationId 42. Each match is
     * cancelled with the reason, removed, persisted and marked cleared. Returns whether anything
     * was removed; a null or empty key removes nothing.
     */
    public static boolean removeNotification(
            Context context, String idOrKey, String reason, User user) {
        if (TextUtils.isEmpty(idOrKey)) return false;
        List<StoredNotification> snList = user.getNotifications();
        boolean didRemove = false;
        for (int i = 0; i < snList.size(); i++) {
            StoredNotification sNotif = snList.get(i);
            if (idOrKey.equals(sNotif.collapseKey)
                    || idOrKey.equals(sNotif.templateId)
                    || idOrKey.equals(sNotif.transactionId)
                    || idOrKey.equals(String.valueOf(sNotif.notificationId))) {
                cancelNotification(context, sNotif, reason);
                snList.remove(i);
                // remove shifts the next entry into index i, so stepping back keeps a second
                // adjacent match from being skipped.
                i--;
                user.updateActiveNotifications(context, snList);
                markCleared(user.getUserId(), sNotif.transactionId);

                didRemove = true;
            }
        }
        return didRemove;
    }

    /**
     * Marks each stored entry cleared and cancels it with the reason; the stored list is not
     * changed or persisted here.
     */
    public static void removeAllNotifications(Context context, String reason, User user) {
        List<StoredNotification> sNotifs = user.getNotifications();
        for (int i = 0; i < sNotifs.size(); i++) {
            StoredNotification sNotif = sNotifs.get(i);
            markCleared(user.getUserId(), sNotif.transactionId);
            cancelNotification(context, sNotif, reason);
        }
    }

    // Keys are "<userId>-<transactionId>"
    public static void markCleared(UUID userId, String transId) {
        clearedKeys.add(String.format("%s-%s", userId, transId));
    }

    /**
     * Builds the key the same way as markCleared, but userId arrives as a string here and must be
     * in UUID.toString form to match. For example, markCleared(uuid, "t1") followed by
     * isCleared(uuid.toString(), "t1") returns true.
     */
    public static boolean isCleared(String userId, String transId) {
        return clearedKeys.contains(String.format("%s-%s", userId, transId));
    }

    /**
     * The reasons "Collapsed" and "Replaced" leave the shown notification up; any other reason,
     * including null, cancels it by notificationId. The alarm is cancelled through a broadcast
     * PendingIntent rebuilt with the same requestCode. PendingIntent matching ignores extras, so
     * the request code and the bare intent identify it, and FLAG_UPDATE_CURRENT only refreshes the
     * extras. A DeliveryEvent is dispatched only for a non-empty reason.
     */
    public static void cancelNotification(Context context, StoredNotification sNotif, String reason) {
        if (!("Collapsed".equals(reason) || "Replaced".equals(reason)))
            notificationManager.cancel(sNotif.notificationId);
        Intent intent = new Intent();
        intent.putExtra("engageNotification", sNotif.toJson().toString());
        intent.putExtra("pExpirationIntent", (Parcelable) null);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sNotif.requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
        if (!TextUtils.isEmpty(reason)) {
            dispatcher.attach(context, new DeliveryEvent(context, reason, sNotif));
        }
    }

    /**
     * On API 23 and above, where getActiveNotifications exists, checks each stored notification id
     * against the status bar ids. Any id not shown there is removed with reason
     * "App_Update_Cleared"; below API 23 nothing happens.
     */
    public static void cancelUpdatedNotifications(Context context, User user) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
            if (user.activeNotifications != null) {
                for (int i = 0; i < user.activeNotifications.length(); i++) {
                    StoredNotification sNotif = user.getNotifications().get(i);
                    int activeId = sNotif.notificationId;
                    boolean shouldRemove = true;
                    // An empty status bar keeps shouldRemove true, so the entry being checked is
                    // removed.
                    if (statusBarNotifications.length > 0) {
                        for (StatusBarNotification statusBarNotification: statusBarNotifications) {
                            if (statusBarNotification.getId() == activeId) {
                                shouldRemove = false;
                            }
                        }
                    }
                    if (shouldRemove) {
                        // no longer shown in the status bar, drop the stored entry
                        removeNotification(context , String.valueOf(activeId), "App_Update_Cleared", user);
                    }
                }
            }
        }
    }
}
