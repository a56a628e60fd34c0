/*
 * Receives push messages, as a key/value map or as JSON, reports delivery analytics for each one
 * and decides whether to drop it, act on it silently, defer it, queue it for in-app display or
 * post it as a system notification. handlePayload runs a fixed chain of targeting and
 * compatibility checks. Each check sends its own event before it stops the chain. The chain then
 * branches on the payload source into background commands, foreground display or in-app queuing.
 * Foreground display fills the shared notificationBuilder field step by step (builder, colors,
 * buttons, style, sound) before postNotification and scheduleExpiration. handleIntent later
 * consumes the delete, button and expiry broadcasts that those PendingIntents fire.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActiveNotificationStore.StoredNotification;
import unnamed.ChannelDefaults.NotificationSource;
import unnamed.ForegroundPayload.ForegroundContent;

/** Parses push payloads and shows, delays or drops the resulting notifications. */
public final class NotificationHandlerImpl implements NotificationHandler{

    private static final String TAG = "Engage-NotificationImpl";

    /**
     * One shared generator supplies random notification ids, PendingIntent request codes, fallback
     * template ids and the alarm request codes for deferred delivery.
     */
    public static final Random random = new Random();

    /**
     * Schedules both the re-delivery broadcast at the end of a DND window and the expiry broadcast
     * of a posted notification.
     */
    public AlarmManager alarmManager;

    /**
     * Both fields are per-instance scratch state that every displayed notification overwrites;
     * loadPicture's callback reads whichever builder the field holds when the image arrives, so
     * the building steps for one payload must not interleave with another's.
     */
    public Notification notification;
    public NotificationCompat.Builder notificationBuilder;

    public NotificationManager notificationManager;

    public final Context context;

    /**
     * Sink for every DeliveryEvent this class produces; each check and each user action reports
     * through attach on it.
     */
    public ComponentLifecycle analytics;

    /**
     * System services are looked up once here and reused by every later call.
     */
    public NotificationHandlerImpl(Context context) {
        this.context = context;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        analytics = new NotificationSinkImpl();
    }

    /**
     * Process a notification payload.
     * This may be either a BACKGROUND, FOREGROUND, or IN_APP push notification.
     *
     * @param json push payload
     */
    public final void handlePayload(JSONObject json) {
        // Any exception anywhere in the pipeline, from JSON parsing or from a check, ends here and
        // is only logged, so callers never see a failure.
        try {
            // A payload re-delivered by isInDndWindow arrives as a JSON string under this key, and
            // it is unwrapped so the rest of the pipeline sees the original shape.
            if(json.has("dndPayload")) {
                json = new JSONObject(json.getString("dndPayload"));
            }
            BaseNotification baseNotification = BaseNotification.parse(json, BaseNotification.class);
            NotificationSource notificationSource = baseNotification.source;
            // With no users registered yet, the device instance id and the whole payload are
            // stored as pending, and no event is sent and nothing is shown.
            List<User> users = EngagePreferences.getInstance(context).getUsers();
            if (users == null || users.size() == 0) {
                String deviceInstanceId = baseNotification.deviceInstanceId;
                EngagePreferences.getInstance(context).putStringAsync("deviceInstanceId", deviceInstanceId);
                EngagePreferences.getInstance(context).savePendingUnregisteredNotification(json);
                String.format(Locale.US, "Set %s, JSON=%s", "pendingUnregisteredNotification", json);
                return;
            }
            // Validity is checked before any delivery event, so an invalid payload reports only
            // Invalid_Payload.
            if(!isValidPayload(baseNotification)) {
                return;
            }
            InAppNotification inAppNotification = null;
            if(json.has("inAppContent")) {
                inAppNotification = InAppNotification.fromJson(json);
            }
            // Exactly one delivery-type event is sent per payload: DND_Displayed when the payload
            // is a DND re-delivery (dndCount set in isInDndWindow), Delayed_Displayed when it was
            // released from the delayed queue (delayCount set in showDelayedNotification),
            // Delivered with the in-app delivery type as subType, or plain Delivered. These events
            // go out before the targeting checks below, so a payload rejected later still counts
            // as delivered.
            if(baseNotification.dndCount > 0) {
                sendEventFor("DND_Displayed", baseNotification);
            } else if(baseNotification.delayCount > 0) {
                sendEventFor("Delayed_Displayed", baseNotification);
            } else if(inAppNotification != null) {
                DeliveryEvent sdkEvent = new DeliveryEvent(context, "Delivered", baseNotification);
                sdkEvent.subType = inAppNotification.content.deliveryType;
                analytics.attach(context, sdkEvent);
            } else {
                sendEventFor("Delivered", baseNotification);
            }
            // Every check from here on sends its own failure event, such as User_Mismatch or
            // State_Mismatch, before it returns false, so these early returns need no further
            // reporting.
            if (!isUserMatch(baseNotification)) {
                return;
            }
            if (!isStateMatch(baseNotification)) {
                return;
            }
            if (!isDeviceMatch(baseNotification)) {
                return;
            }
            // refreshAppState also re-registers the user when the stored push flag is stale;
            // disabled notifications stop only foreground payloads, while background commands and
            // in-app payloads continue.
            if (!refreshAppState(baseNotification)) {
                if (notificationSource == NotificationSource.FOREGROUND) {
                    sendEventFor("Push_Disabled", baseNotification);
                    String.format(Locale.US, "Notification Type=%s and push is disabled. Not displaying notification", notificationSource);
                    return;
                }
            }
            // Passing this requires API level 18 or higher; see isOsCompatible.
            if (!isOsCompatible(baseNotification)) {
                return;
            }
            // baseNotification is replaced by the fully parsed subtype in each branch so that
            // recordDelivery at the end works with that object.
            if (notificationSource == NotificationSource.BACKGROUND) {
                BackgroundPayload backgroundPayload = BackgroundPayload.fromJson(json);
                baseNotification = backgroundPayload;
                handleBackgroundPush(backgroundPayload);
            } else if (notificationSource == NotificationSource.FOREGROUND) {
                final ForegroundPayload foregroundPayload = ForegroundPayload.fromJson
    (json);
                baseNotification = foregroundPayload;
                // Duplicate, version and expiry rejections come before isInDndWindow because that
                // check has a side effect: it schedules a re-delivery alarm, which should only
                // happen for a payload that would otherwise be shown.
                if (isDuplicate(foregroundPayload)) {
                    return;
                }
                if (!isAppVersionCompatible(foregroundPayload)) {
                    return;
                }
                if (!isSdkVersionCompatible(foregroundPayload)) {
                    return;
                }
                if (isExpired(foregroundPayload)) {
                    return;
                }
                if(isInDndWindow(foregroundPayload)) {
                    return;
                }
                // channelExists must run first, because for an unknown channel id it rewrites
                // content.channelId to Default and creates that channel; isChannelEnabled then
                // checks the rewritten id and its importance.
                if(Build.VERSION.SDK_INT >= 26) {
                    if (channelExists(foregroundPayload)) {
                        if (!isChannelEnabled(foregroundPayload)) {
                            return;
                        }
                    } else {
                        if (!isChannelEnabled(foregroundPayload)) {
                            return;
                        }
                    }
                }
                // When the foreground payload also carries in-app content and the in-app manager
                // accepts it, no system notification is posted; if enqueueNotification returns
                // false, display falls through to the normal path.
                if(inAppNotification != null) {
                    if(InAppNotificationManager.getInstance().enqueueNotification(context, inAppNotification)) {
                        return;
                    }
                }
                // The host app receives the FOREGROUND action broadcast both for delayed and for
                // immediately shown notifications, so it can react to a notification that is held
                // back.
                boolean delayed = delayIfPending(foregroundPayload);
                broadcastAction(new NotificationAction(foregroundPayload, ActionType.FOREGROUND));
                if(delayed) {
                    return;
                }
                showBasicNotification(foregroundPayload);
            } else if (notificationSource == NotificationSource.IN_APP) {
                InAppNotification inAppPayload = InAppNotification.fromJson(json);
                baseNotification = inAppPayload;
                if(isDuplicate(inAppPayload)) {
                    return;
                }
                if(!isAppVersionCompatible(inAppPayload)) {
                    return;
                }
                if(!isSdkVersionCompatible(inAppPayload)) {
                    return;
                }
                if(isExpired(inAppPayload)) {
                    return;
                }
                InAppNotificationManager.getInstance().enqueueNotification(context, inAppPayload);
            }
            // Any early return above skips this, so only payloads that reach the end of their
            // branch update the user's stored campaign.
            if(baseNotification.campaign != null) {
                recordDelivery(baseNotification);
            }
        } catch (Exception ex) {
            // The JSON is not rethrown; a payload that fails here produces no analytics event
            // other than those already sent before the failure.
            Log.i(TAG, "Error parsing push payload", ex);
            String.format("Error parsing push payload JSON=%s", json);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public final boolean isChannelEnabled(ForegroundPayload payload) {
        List<NotificationChannel> notificationChannels =
                notificationManager.getNotificationChannels();
        for(int i = 0; i < notificationChannels.size(); i++) {
            if(notificationChannels.get(i).getId().equalsIgnoreCase(
                    payload.content.channelId) &&
                    notificationChannels.get(i).getImportance() != NotificationManager
                            .IMPORTANCE_NONE) {
                return true;
            }
        }
        try {
            sendEventWithData("Channel_Disabled", payload, new JSONObject().put("channelId", payload.content.channelId));
        } catch (Exception ex) {}
        return false;
    }

    /**
     * Returns true for every payload marked delayed, which tells handlePayload not to show it now.
     * A payload that was delayed once already (delayCount above zero) is dropped instead of queued
     * again, so each notification is held back at most once. For example, delayed=true with
     * delayCount=0 is queued and reports Delayed_Pending, while delayed=true with delayCount=1 is
     * dropped with no event.
     */
    public final boolean delayIfPending(ForegroundPayload foregroundPayload) {
        if(foregroundPayload.content.delayed) {
            if(foregroundPayload.delayCount > 0) {
                String.format("Notification: %s has already been delayed. Dropping notification", foregroundPayload.transactionId);
            } else {
                addToDelayedQueue(foregroundPayload);
                sendEventFor("Delayed_Pending", foregroundPayload);
            }
            return true;
        }
        return false;
    }

    /**
     * Reads the user's delayed queue, adds the payload under its transactionId unless that id is
     * already present (the first copy is kept), then rewrites the whole queue into
     * user.delayedQueue as one JSON object keyed by transactionId and saves the user
     * synchronously. With no stored user for the payload nothing is saved.
     */
    public final void addToDelayedQueue(ForegroundPayload payload) {
        User user = EngagePreferences.getInstance(context).getUser(payload.userId);
        if(user == null) {
            return;
        }
        Map<String, ForegroundPayload> delayedQueue = loadDelayedQueue(user);
        if(!delayedQueue.containsKey(payload.transactionId)) {
            delayedQueue.put(payload.transactionId, payload);
        } else {
            String.format("Notification: %s already exists in delayed queue. Not adding to queue", payload.transactionId);
        }
        JSONObject jsonObject = new JSONObject();
        for(String transactionId : delayedQueue.keySet()) {
            try {
                // An entry that fails to serialize is logged and left out, while the remaining
                // entries are still written back.
                jsonObject.put(transactionId, delayedQueue.get(transactionId).toJson());
            } catch (Exception ex) {
                Log.e(TAG, "Error adding to delayed queue", ex);
            }
        }
        user.delayedQueue = jsonObject.toString();
        EngagePreferences.getInstance(context).saveUserSync(user);
    }

    /**
     * A match needs a stored device instance id whose string form equals the payload's
     * deviceInstanceId; any exception during the comparison counts as a mismatch. Device_Mismatch
     * is reported only when a stored id exists, so a device without one rejects the payload
     * silently.
     */
    public final boolean isDeviceMatch(BaseNotification baseNotification) {
        try {
            if(EngagePreferences.getInstance(context).getDeviceInstanceId() != null &&
            EngagePreferences.getInstance(context).getDeviceInstanceId().toString().equals
                    (baseNotification.deviceInstanceId)) {
                return true;
            }
        } catch (Exception ex) {}
        if(EngagePreferences.getInstance(context).getDeviceInstanceId() != null) {
            sendEventFor("Device_Mismatch", baseNotification);
        }
        return false;
    }

    /**
     * The user is looked up by the payload's userId and the id is compared again; a missing user
     * or any exception gives false. User_Mismatch is sent only when the payload named a user.
     */
    public final boolean isUserMatch(BaseNotification baseNotification) {
        User user = EngagePreferences.getInstance(context).getUser(baseNotification.userId);
        try {
            if(user != null) {
                if(user.getUserId().equals(baseNotification.userId)) {
                    return true;
                }
            }
        } catch (Exception ex) {}
        if(baseNotification.userId != null) {
            sendEventFor("User_Mismatch", baseNotification);
        }
        return false;
    }

    /**
     * Determines whether the notification is a duplicate.
     * This is done by comparing the payload transaction Id
     * against what has already been saved within the SDK.
     * 
     * @param payload notification payload
     * @return true if it is duplicate. false otherwise.
     */
    public final boolean isDuplicate(BaseNotification payload) {
        // A payload with an empty or missing transactionId is never treated as a duplicate;
        // otherwise it is a duplicate when the active-notification store already holds that
        // transaction for the payload's user.
        String transactionId = payload.transactionId;
        User user = EngagePreferences.getInstance(context).getUser(payload.userId);
        if(!TextUtils.isEmpty(transactionId)) {
            if (ActiveNotificationStore.findByTransactionId(transactionId, user) != null) {
                sendEventFor("Duplicate", payload);
                return true;
            }
        }
        return false;
    }

    /**
     * A payload with no inner payload object, or no minimum version, is treated as compatible.
     * Version strings are reduced to numeric codes before the comparison.
     */
    public final boolean isAppVersionCompatible(BaseNotification baseNotification) {
        if(baseNotification.getContent() == null) {
            return true;
        }
        final String minimumAppVersion = baseNotification.getContent().minimumApplicationVersion;
        // Without a minimum version every app version is compatible.
        if (TextUtils.isEmpty(minimumAppVersion)) {
            return true;
        }
        String appVersion = EngageUtil.getAppVersion(context);
        final long minimumVersionNumeric = EngageUtil.parseVersionCode(EngageUtil
                .removeNonVersionChars(minimumAppVersion));
        final long appVersionNumeric = EngageUtil.parseVersionCode(EngageUtil
                .removeNonVersionChars(appVersion));
        // Equal versions pass, because the comparison is greater-or-equal on the numeric codes.
        if (appVersionNumeric >= minimumVersionNumeric) {
            return true;
        }
        sendEventFor("Incompatible_Application_Version", baseNotification);
        return false;
    }

    /**
     * Same rules as isAppVersionCompatible, applied to the SDK version: no content or no minimum
     * means compatible, and otherwise the numeric codes are compared and a failure reports
     * Incompatible_Sdk_Version.
     */
    public final boolean isSdkVersionCompatible(BaseNotification baseNotification) {
        if(baseNotification.getContent() == null)
            return true;
        final String minimumSdkVersion = baseNotification.getContent().minimumSdkVersion;
        if (TextUtils.isEmpty(minimumSdkVersion)) {
            return true;
        }
        String sdkVersion = EngageUtil.getSdkVersion();
        final long minimumVersionNumeric = EngageUtil.parseVersionCode(EngageUtil
                .removeNonVersionChars(minimumSdkVersion));
        final long sdkVersionNumeric = EngageUtil.parseVersionCode(EngageUtil
                .removeNonVersionChars(sdkVersion));
        if (sdkVersionNumeric >= minimumVersionNumeric) {
            return true;
        }
        sendEventFor("Incompatible_Sdk_Version", baseNotification);
        return false;
    }

    /**
     * Delegates the time test to ExpiryChecker and adds only the Expired event on a positive
     * result.
     */
    public final boolean isExpired(BaseNotification baseNotification) {
        final boolean expired = ExpiryChecker.isExpired(baseNotification);
        if (expired) {
            sendEventFor("Expired", baseNotification);
        }
        return expired;
    }

    @Override
    public final void handleMessage(Map data) {
        HashMap dataCopy = new HashMap<>(data);
        try {
            JSONObject json = new JSONObject();
            for (String key : (Set<String>) dataCopy.keySet()) {
                if (Build.VERSION.SDK_INT >= 19) {
                    json.put(key, JSONObject.wrap(dataCopy.get(key)));
                    continue;
                }
                json.put(key, dataCopy.get(key));
            }
            handlePayload(json);
        } catch (JSONException ex) {
            String.format(Locale.US, "Error parsing FCM Message=%s", data);
            Log.e(TAG, "Error processing FCM message", ex);
            DeliveryEvent sdkEvent;
            try {
                // The user id comes from the message's userId entry; a missing, non-string or
                // malformed value makes UUID.fromString or the cast throw, which the fallback
                // below catches.
                sdkEvent = new DeliveryEvent(context, "", "Invalid_Json", UUID.fromString((String) dataCopy.get("userId")), "Engage", false, null,
                        null, null, null, null);
            } catch (Exception ex2) {
                // Fall back to an all-zero user id when the message has no valid one
                sdkEvent = new DeliveryEvent(context, "", "Invalid_Json", UUID.fromString("00000000-0000-0000-0000-000000000000"), "Engage",
                        false, null, null, null, null, null);
            }
            analytics.attach(context, sdkEvent);
        }
    }

    /**
     * Determines the notification Id based on the collapse key and template Id.
     *
     * @param payload notification payload
     * @return notification Id based on collapse key or template Id
     */
    public final int resolveNotificationId(ForegroundPayload payload) {
        // Chooses the id so that postNotification replaces an existing system notification in
        // place. A stored notification with the same collapse key wins. Otherwise a stored
        // notification with the same template id and the same text and title (case-insensitive)
        // gives its id. Otherwise a fresh random non-negative value is used. For example, a second
        // payload with collapseKey "scores" reuses the id of the notification already showing for
        // "scores".
        String templateId = payload.content.templateId;
        User user = EngagePreferences.getInstance(context).getUser(payload.userId);
        StoredNotification existingNotification = ActiveNotificationStore.findByTemplateId(templateId, user);
        StoredNotification existingCollapseNotification = ActiveNotificationStore
                .findByCollapseKey(payload.collapseKey, user);
        if (existingCollapseNotification != null) {
            return existingCollapseNotification.notificationId;
        } else if (existingNotification != null && existingNotification.text
                .equalsIgnoreCase(payload.content.text) && existingNotification.title
                .equalsIgnoreCase(payload.content.title)) {
            return existingNotification.notificationId;
        } else {
            return Math.abs(random.nextInt());
        }
    }

    /**
     * Validity comes only from the parsed valid flag; an exception reading it counts as invalid
     * and reports Invalid_Payload.
     */
    public final boolean isValidPayload(BaseNotification payload) {
        try {
            if(payload.valid) {
                return true;
            }
        } catch (Exception ex) {}
        sendEventFor("Invalid_Payload", payload);
        return false;
    }

    /**
     * Both calendars start at the current time and are moved only when the payload has both a
     * start and an end date. With a dndTime but a missing date the window test fails, because the
     * current time is not strictly before an end time taken a moment earlier. For example, a
     * window from 22:00 to 07:00 next day checked at 23:30 schedules re-delivery at 07:00 and
     * returns true.
     */
    public final boolean isInDndWindow(ForegroundPayload foregroundPayload) {
        Calendar startTime = Calendar.getInstance();
        Calendar endTime = Calendar.getInstance();
        boolean inDnd = false;
        if(foregroundPayload.content.dndTime != null) {
            Date startDate = foregroundPayload.content.dndTime.start;
            Date endDate = foregroundPayload.content.dndTime.end;
            if (startDate != null && endDate != null) {
                try {
                    startTime.setTime(startDate);
                    endTime.setTime(endDate);
                    String.format("DND StartDate=%s", startDate);
                    String.format("DND EndDate=%s", endDate);
                } catch (Exception ex) {
                    Log.e(TAG, "Failed to parse DND date", ex);
                }
            }
            long startMillis = startTime.getTimeInMillis();
            long endMillis = endTime.getTimeInMillis();
            if(System.currentTimeMillis() > startMillis && System.currentTimeMillis() < endMillis) {
                // Re-deliver the payload once the DND window has ended
                Intent dndIntent = new Intent("com.google.android.c2dm.intent.RECEIVE");
                dndIntent.setPackage(context.getPackageName());
                // Clearing dndTime keeps the re-delivered copy from being deferred again, and
                // dndCount 1 makes handlePayload report DND_Displayed instead of Delivered.
                foregroundPayload.content.dndTime = null;
                foregroundPayload.dndCount = 1;
                dndIntent.putExtra("dndPayload", foregroundPayload.toJson().toString());
                // A random request code keeps several pending DND re-deliveries apart; with a
                // shared code FLAG_UPDATE_CURRENT would let a later payload overwrite the extras
                // of an earlier alarm.
                PendingIntent dndPendingIntent = PendingIntent.getBroadcast(context,
                        Math.abs(random.nextInt()), dndIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // RTC_WAKEUP compares endMillis with wall-clock time, and set lets the system
                // batch the alarm, so re-delivery can come somewhat after the window ends.
                alarmManager.set(AlarmManager.RTC_WAKEUP, endMillis, dndPendingIntent);
                inDnd = true;
            }
        }
        if(inDnd) {
            sendEventFor("DND_Pending", foregroundPayload);
        }
        return inDnd;
    }

    /**
     * The test requires an API level above JELLY_BEAN_MR1 (17); on older releases
     * Incompatible_Os_Version is sent and the payload is dropped.
     */
    public final boolean isOsCompatible(BaseNotification baseNotification) {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return true;
        }
        sendEventFor("Incompatible_Os_Version", baseNotification);
        return false;
    }

    @Override
    public final void handleJson(JSONObject json) {
        // JSON input takes the same path as map input, minus the map-to-JSON conversion of
        // handleMessage.
        handlePayload(json);
    }

    /**
     * Shows a notification in the Status Bar on the foreground.
     */
    public final void showBasicNotification(ForegroundPayload foregroundPayload) {
        // The order matters: the fallback template id is written into the payload before
        // createActionIntent parcels the payload, so the expiry, delete and button actions and the
        // active-notification record all carry it.
        int notificationId = resolveNotificationId(foregroundPayload);
        int requestCode = Math.abs(random.nextInt());
        if(TextUtils.isEmpty(foregroundPayload.content.templateId)) {
            int templateId = Math.abs(random.nextInt());
            foregroundPayload.content.templateId = Integer.toString(templateId);
            String.format(Locale.US, "TemplateId missing from the payload, setting a random TemplateId=%s", templateId);
        }
        // Request codes are laid out relative to notificationId: the delete intent uses
        // notificationId, the body button notificationId+1 and further buttons count up from
        // notificationId+2, while the expiry intent uses a separate random code. For example, id
        // 500 gives delete 500, body 501 and buttons 502, 503 and so on.
        Intent expirationIntent =
                createActionIntent(foregroundPayload, notificationId, ActionType.EXPIRED);
        PendingIntent pExpirationIntent = PendingIntent.getBroadcast(context,
                requestCode, expirationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The delete intent carries the expiry PendingIntent so that handleIntent can cancel the
        // pending expiry alarm when the user swipes the notification away.
        Intent intent = createExpirationIntent(foregroundPayload, pExpirationIntent, notificationId, ActionType.DELETED);
        int requestId = notificationId + 1;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder = createBuilder(pendingIntent, foregroundPayload.content.title, foregroundPayload.content.subtitle, foregroundPayload.content.text,foregroundPayload.content.channelId, foregroundPayload.content.sticky);
        String.format("Built basic notification. NotificationId=%d, TransactionId=%s UserId=%s", notificationId, foregroundPayload.transactionId, foregroundPayload.userId);
        ForegroundContent.Icon icon = foregroundPayload.content.icon;
        // Must follow createBuilder, because it changes the builder that createBuilder just stored
        // in notificationBuilder.
        applyColorsAndImages(icon, notificationId);
        int broadcastId = requestId + 1;
        // The body action is added before the list of buttons, and each button gets its own
        // request code starting at broadcastId.
        addButton(foregroundPayload, foregroundPayload.content.body, notificationId, requestId, pExpirationIntent);
        addButtons(foregroundPayload, notificationId, broadcastId, pExpirationIntent);
        // With an image URL the rest of the build and the post happen later in a Volley callback;
        // without one they happen now with a null bitmap, which gives a BigTextStyle layout.
        if(!TextUtils.isEmpty(foregroundPayload.content.imageUrl)) {
            loadPicture(foregroundPayload, notificationId, requestCode, pExpirationIntent);
        } else {
            Bitmap bitmap = null;
            buildPictureNotification(foregroundPayload, notificationId, requestCode, pExpirationIntent, bitmap);
        }
    }

    /**
     * A payload without a required registration state matches any user, and an AUTHENTICATED user
     * matches any required state; otherwise the user's state must equal the payload's. A missing
     * user or any exception gives false, and State_Mismatch is reported only when a user with an
     * id exists.
     */
    public final boolean isStateMatch(BaseNotification baseNotification) {
        User user = EngagePreferences.getInstance(context).getUser(baseNotification.userId);
        try {
            if(baseNotification.registrationState == null) {
                return true;
            }
            if(user != null) {
                if(user.getRegistrationState() == RegistrationState.AUTHENTICATED ||
                        user.getRegistrationState()
                                == baseNotification.registrationState) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        if (user != null) {
            if(user.getUserId() != null) {
                sendEventFor("State_Mismatch", baseNotification);
            }
        }
        return false;
    }

    /**
     * With an icon in the payload, its color and image are applied and also stored under keys such
     * as "color-500" and "image-500" for notification id 500, which handleIntent reads back to
     * style the expiry notification. Without one, the app's default color and a mipmap resource
     * looked up by name are used. A color string that Color.parseColor rejects throws, which ends
     * in handlePayload's catch.
     */
    public final void applyColorsAndImages(ForegroundContent.Icon icon, int notificationId) {
        if(icon != null) {
            EngageUtil.applyNotificationColor(context, icon.color, notificationBuilder);
            EngagePreferences.getInstance(context)
                    .putStringAsync(String.format(Locale.US, "%s-%d", "color", notificationId), icon.color);
            EngageUtil.applyNotificationIcon(context, icon.image, notificationBuilder);
            EngagePreferences.getInstance(context)
                    .putStringAsync(String.format(Locale.US, "%s-%d", "image", notificationId), icon.image);
        } else {
            this.notificationBuilder.setColor(Color.parseColor(EngageUtil
                    .getNotificationIconColor(context)));
            int smallIcon = this.context.getResources().getIdentifier(EngageUtil
                    .getNotificationIcon(context), "mipmap", this.context.getPackageName());
            this.notificationBuilder.setSmallIcon(smallIcon);
        }
    }

    /**
     * When no channel matches, this also rewrites payload.content.channelId to "Default". Later
     * code then builds on that channel.
     * It creates the Default channel here, so that the isChannelEnabled check that follows finds it.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public final boolean channelExists(ForegroundPayload payload) {
        List<NotificationChannel> notificationChannels =
                notificationManager.getNotificationChannels();
        for(int i = 0; i < notificationChannels.size(); i++) {
            if(notificationChannels.get(i).getId().equalsIgnoreCase(payload.content.channelId)) {
                return true;
            }
        }
        try {
            // The event is sent before the rewrite below, so it reports the channel id the payload
            // asked for.
            sendEventWithData("Channel_Incompatible", payload, new JSONObject().put("channelId", payload.content.channelId));
        } catch (Exception ex) {}
        payload.content.channelId = "Default";
        new ChannelManager(this.context).createDefaultChannel();
        return false;
    }

    /**
     * Style is applied before build, but sound and defaults are set on the built Notification, so
     * they have to come after build. A sound name is also stored under "sound-<notificationId>".
     * Expiry is scheduled only after the notification has been posted.
     */
    public final void buildPictureNotification(ForegroundPayload payload, int notificationId, int id, PendingIntent pendingIntent, Bitmap mBitmap) {
        applyStyle(mBitmap, payload);
        notification = notificationBuilder.build();
        if(!TextUtils.isEmpty(payload.content.sound)) {
            EngagePreferences.getInstance(context).putStringAsync(String.format(Locale.US, "%s-%d", "sound", notificationId), payload.content.sound);
            EngageUtil.applyNotificationSound(context, payload.content.sound, notification);
        } else {
            notification.defaults = Notification.DEFAULT_ALL;
        }
        postNotification(payload, notificationId, id, notification);
        if (payload.content.expiration != null) {
            scheduleExpiration(payload, pendingIntent);
        }
    }

    /**
     * The return value is whether the app can show notifications now, whatever the stored state.
     * When the stored user's pushEnabled flag differs from that, the user is registered again so
     * the stored flag can be brought up to date.
     */
    public final boolean refreshAppState(BaseNotification baseNotification) {
        User user = EngagePreferences.getInstance(context).getUser(baseNotification.userId);
        boolean isEnabled = EngageUtil.canShowNotifications(context);
        if(user != null) {
            if(user.pushEnabled != isEnabled) {
                EngageApp.register(baseNotification.userId, user.getRegistrationState());
            }
        }
        return isEnabled;
    }

    /**
     * The request code is incremented for each button, since PendingIntents that differ only in
     * extras and share a code would be one object under FLAG_UPDATE_CURRENT, and every button
     * would then fire the last button's data. For example, a start of 502 with three buttons uses
     * 502, 503 and 504.
     */
    public final void addButtons(ForegroundPayload payload, int notificationId, int requestId, PendingIntent pendingIntent) {
        List<ForegroundContent.NotificationButton> buttonList = payload.content.buttons;
        if (buttonList != null && !buttonList.isEmpty()) {
            String.format("Notification: %s contains %d buttons", payload.transactionId, buttonList.size());
            for (ForegroundContent.NotificationButton button : buttonList) {
                addButton(payload, button, notificationId, requestId++, pendingIntent);
            }
        }
    }

    /**
     * Loads a picture asynchronously using Volley.
     *
     * @param payload notification payload
     */
    public final void loadPicture(final ForegroundPayload payload, final int notificationId, final int id, final PendingIntent pendingIntent) {
        // The image is decoded at no more than screen size, keeping its aspect ratio, in
        // ARGB_4444, and fetched with the long retry policy. On success the bitmap becomes both
        // the large icon and the BigPictureStyle picture; a null bitmap from a successful response
        // posts nothing. On failure Image_Download_Failure is reported and the notification is
        // still posted without a picture.
        RequestQueue requestQueue = RequestQueueHolder.getInstance(this.context)
                .getRequestQueue();
        ImageRequest imageRequest = new ImageRequest(payload.content.imageUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap mBitmap) {
                        if (mBitmap != null) {
                            notificationBuilder.setLargeIcon(mBitmap);
                            buildPictureNotification(payload, notificationId, id, pendingIntent, mBitmap);
                        }
                    }
                }, EngageUtil.getScreenWidth(context), EngageUtil.getScreenHeight(context), ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config
                .ARGB_4444, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sendEventFor("Image_Download_Failure", payload);
                String.format(Locale.US, "Failed to download Image URL=%s", payload.content.imageUrl);
                Log.w(TAG, "Failed to download image");
                Bitmap bitmap = null;
                buildPictureNotification(payload, notificationId, id, pendingIntent, bitmap);
            }
        });
        String.format("Sending Picture request - URL: %s", payload.content.imageUrl);
        imageRequest.setRetryPolicy(EngageUtil.createLongRetryPolicy());
        requestQueue.add(imageRequest);
    }

    /**
     * Parses user.delayedQueue, a JSON object of serialized payloads, and keys the result by each
     * payload's own transactionId, not by the JSON key. An empty or null string gives an empty
     * map. So does any parse failure, which also discards entries already read; an empty JSON
     * object gives an empty map too, because names() is null there and the exception is caught.
     */
    public static Map<String, ForegroundPayload> loadDelayedQueue(User user) {
        Map<String, ForegroundPayload> delayedQueue = new HashMap<>();
        if(!TextUtils.isEmpty(user.delayedQueue)) {
            try {
                JSONObject jsonObject = new JSONObject(user.delayedQueue);
                for (int i = 0; i < jsonObject.names().length(); i++) {
                    String name = jsonObject.names().getString(i);
                    JSONObject object = jsonObject.getJSONObject(name);
                    ForegroundPayload payload = ForegroundPayload.fromJson(object);
                    delayedQueue.put(payload.transactionId, payload);
                }
                return delayedQueue;
            } catch (Exception ex) {
                Log.e(TAG, "Error getting delayed queue ", ex);
            }
        }
        return new HashMap<>();
    }

    @Override
    public final void showDelayedNotification(String transactionId, String text, String title, boolean show, UUID userId) {
        User user = EngagePreferences.getInstance(context).getUser(userId);
        if (user != null) {
            Map<String, ForegroundPayload> delayedQueue = loadDelayedQueue(user);
            if (delayedQueue.size() > 0 && delayedQueue.containsKey(transactionId)) {
                ForegroundPayload payload = delayedQueue.get(transactionId);
                delayedQueue.remove(transactionId);
                Log.i(TAG, "Showing delayed notification");
                String.format("Showing delayed notification TransactionId=%s, UserId=%s", transactionId, userId);
                payload.dndCount = 0;
                payload.delayCount = 1;
                if (!TextUtils.isEmpty(text)) {
                    payload.content.text = text;
                }
                if (!TextUtils.isEmpty(title)) {
                    payload.content.title = title;
                }
                payload.content.delayed = false;
                if (show) {
                    handlePayload(payload.toJson());
                } else {
                    Log.i(TAG, "Delayed notification dropped");
                    sendEventFor("Delayed_Dropped", payload);
                }
            }
            // The user is read again because handlePayload may have saved changes to it in the
            // meantime, such as a campaign; only the delayed queue of that fresh copy is replaced,
            // so those changes are kept.
            User updatedUser = EngagePreferences.getInstance(context).getUser(userId);
            // The queue is written back even when the transactionId was not found, and an emptied
            // queue is stored as null instead of an empty object.
            if (delayedQueue.size() > 0) {
                JSONObject jsonObject = new JSONObject();
                for (String key : delayedQueue.keySet()) {
                    try {
                        jsonObject.put(key, delayedQueue.get(key).toJson());
                    } catch (Exception ex) {
                        Log.e(TAG, "Error adding to delayed notification queue", ex);
                    }
                }
                updatedUser.delayedQueue = jsonObject.toString();
            } else {
                updatedUser.delayedQueue = null;
            }
            EngagePreferences.getInstance(context).saveUser(updatedUser);
        }
    }

    /**
     * Schedules an expiration for a notification. This is done with AlarmManager
     * and a pending intent that triggers the expiration event.
     *
     * @param payload  notification payload
     * @param pendingIntent pending intent to send
     */
    public final void scheduleExpiration(ForegroundPayload payload, PendingIntent pendingIntent) {
        // An explicit date takes priority. When date is null, Calendar.setTime throws and the
        // catch falls back to seconds from now; for example, seconds=3600 sets the alarm at now
        // plus 3,600,000 ms. With a null date and seconds of zero or less nothing is scheduled.
        Calendar expirDate = Calendar.getInstance();
        Date startDate = payload.content.expiration.date;
        int seconds = payload.content.expiration.seconds;
        if (startDate != null || seconds > 0) {
            try {
                expirDate.setTime(startDate);
                long expirTimeMillis = expirDate.getTimeInMillis();

                String.format("Notification will expire at Time=%s", EngageUtil.formatDate(ChannelDefaults.DATE_FORMAT, new Date(expirTimeMillis)));
                this.alarmManager.set(AlarmManager.RTC_WAKEUP, expirTimeMillis, pendingIntent);
            } catch (Exception ex) {
                Log.w(TAG, "Error parsing expiration date, trying seconds");
                try {
                    long expirTimeMillis = TimeUnit.SECONDS.toMillis(seconds);
                    String.format("Notification will expire at Time=%s", EngageUtil.formatDate(ChannelDefaults.DATE_FORMAT,
                            new Date
                            (System.currentTimeMillis() + expirTimeMillis)));
                    this.alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + expirTimeMillis,
                            pendingIntent);
                } catch (Exception ex2) {
                    Log.e(TAG, "Error parsing expiration date and seconds");
                }
            }
        }
    }

    /**
     * Sets the style and priority for the notification.
     *
     * @param mBitmap picture bitmap
     * @param payload notification payload
     */
    public final void applyStyle(Bitmap mBitmap, ForegroundPayload payload) {
        // With a bitmap the text becomes the summary under a BigPictureStyle picture; without one
        // the text fills a BigTextStyle. Sticky notifications get default priority and all others
        // maximum priority.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Spanned spanned = EngageUtil.fromHtml(payload.content.text);
            if (mBitmap != null) {
                notificationBuilder.setStyle(
                        new NotificationCompat.BigPictureStyle()
                                .bigPicture(mBitmap)
                                .setSummaryText(spanned));
            } else {
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(spanned));
            }
            if(payload.content.sticky) {
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            } else {
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            }
        }
    }

    /**
     * A null button, such as a payload without a body action, adds nothing. Auto-cancel stays off,
     * so removal after a tap depends on the dismiss flag that handleIntent reads.
     */
    public final void addButton(ForegroundPayload payload, ForegroundContent.NotificationButton button, int notificationId, int requestId, PendingIntent pExpirationIntent) {
        if (button != null) {
            Intent clickIntent = createButtonIntent(payload, button, pExpirationIntent,
                    notificationId);
            PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, requestId,
                    clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            this.notificationBuilder.setAutoCancel(false);
            // A "Tap" button becomes the content intent for a tap on the notification body. Any
            // other button becomes an action labelled with its label.
            if("Tap".equalsIgnoreCase(button.label)) {
                this.notificationBuilder.setContentIntent(clickPendingIntent);
            } else {
                this.notificationBuilder.addAction(android.R.color.transparent, button.label,
                        clickPendingIntent);
            }
        }
    }

    /**
     * An empty channel id falls back to Default, and the Default channel is created whenever it is
     * used, so the builder never points at a missing channel. Title and text are rendered from
     * HTML, the subtitle is set only when non-empty, and sticky maps to an ongoing notification.
     * The delete intent may be null, as in the expiry copy built by handleIntent.
     */
    public final NotificationCompat.Builder createBuilder(PendingIntent pendingIntent, String title,
            String subtitle, String text,
            String channelId,
            boolean sticky) {
        if (TextUtils.isEmpty(channelId)) {
            channelId = "Default";
            String.format(Locale.US, "ChannelId is empty. Using default ChannelId=%s", "Default");
        }
        if("Default".equals(channelId)) {
            new ChannelManager(this.context).createDefaultChannel();
        }
        Spanned spanned = EngageUtil.fromHtml(title);
        NotificationCompat.Builder notificationStyler = new NotificationCompat.Builder(context, channelId);
        notificationStyler.setContentTitle(spanned);
        notificationStyler.setContentText(EngageUtil.fromHtml(text));
        notificationStyler.setWhen(System.currentTimeMillis());
        notificationStyler.setDeleteIntent(pendingIntent);
        notificationStyler.setOngoing(sticky);
        notificationStyler.setAutoCancel(false);
        if(!TextUtils.isEmpty(subtitle)) {
            notificationStyler.setSubText(subtitle);
        }
        return notificationStyler;
    }

    /**
     * Given an action type, returns the appropriate Intent
     * to be executed.
     *
     * @param foregroundPayload notification payload
     * @param actionType        type of action that triggered the event
     * @return {@link Intent} to handle the event
     */
    public final Intent createActionIntent(ForegroundPayload foregroundPayload, int notificationId, ActionType actionType) {
        // The NotificationAction is stored as a byte array, which handleIntent turns back into an
        // object with bytesToParcelable and NotificationAction.CREATOR. The intent is limited to
        // this app's package. subType is added only when a stored in-app notification matches the
        // same user and transaction.
        final Intent expirationIntent = new Intent();
        expirationIntent.setAction("com.cybemex.engage.action.notification");
        expirationIntent.setPackage(context.getPackageName());
        expirationIntent.putExtra("engageNotificationAction", EngageUtil.parcelToBytes(new NotificationAction(foregroundPayload, actionType)));
        expirationIntent.putExtra("notificationId", notificationId);
        String subType = findSubType(foregroundPayload.userId, foregroundPayload.transactionId);
        if(subType != null) {
            expirationIntent.putExtra("subType", subType);
        }
        return expirationIntent;
    }

    /**
     * Returns the delivery type of the first stored in-app notification whose user id and
     * transactionId both match, or null when none does.
     */
    public final String findSubType(UUID userId, String transactionId) {
        List<InAppNotification> inAppNotifications = EngagePreferences.getInstance(context).getInAppNotifications();
        for(InAppNotification inAppNotification : inAppNotifications) {
            if(userId.equals(inAppNotification.userId) && transactionId.equals(inAppNotification.transactionId)) {
                String subType = inAppNotification.content.deliveryType;
                String.format(Locale.US, "SubType=%s for TransactionId=%s, UserId=%s", subType, transactionId, userId);
                return subType;
            }
        }
        return null;
    }

    /**
     * Given an action type, returns the appropriate Intent
     * to be executed, carrying the expiration pending intent.
     *
     * @param foregroundPayload notification payload
     * @param pExpirationIntent expiration pending intent
     * @param actionType        type of action that triggered the event
     * @return {@link Intent} to handle the event
     */
    public final Intent createExpirationIntent(ForegroundPayload foregroundPayload, PendingIntent pExpirationIntent, int notificationId, ActionType actionType) {
        // The delete intent is a normal action intent plus the expiry PendingIntent, which
        // handleIntent cancels when the notification is removed.
        Intent deletedIntent = createActionIntent(foregroundPayload, notificationId, actionType);
        deletedIntent.putExtra("pExpirationIntent", pExpirationIntent);
        return deletedIntent;
    }

    /**
     * The action is built from the button, not from an action type. The dismiss flag is copied
     * from the button; intents built by createActionIntent have no such extra, and handleIntent
     * then defaults it to true.
     */
    public final Intent createButtonIntent(ForegroundPayload payload, ForegroundContent.NotificationButton button,
            PendingIntent pExpirationIntent,
            int notificationId) {
        Intent clickIntent = new Intent();
        clickIntent.setAction("com.cybemex.engage.action.notification");
        clickIntent.setPackage(context.getPackageName());
        clickIntent.putExtra("engageNotificationAction", EngageUtil.parcelToBytes(new NotificationAction(payload, button)));
        clickIntent.putExtra("notificationId", notificationId);
        clickIntent.putExtra("dismiss", button.dismiss);
        clickIntent.putExtra("pExpirationIntent", pExpirationIntent);
        return clickIntent;
    }

    public final void sendEventFor(String ev, BaseNotification baseNotification) {
        this.analytics.attach(this.context, new DeliveryEvent(this.context, ev, 
        baseNotification));
    }

    public final void sendEventWithData(String ev, BaseNotification baseNotification, JSONObject data) {
        this.analytics.attach(this.context, new DeliveryEvent(this.context, ev, baseNotification, data));
    }

    /**
     * Used by handleIntent, where only the parceled action is available, so the event is built
     * from the action instead of the payload.
     */
    public final void sendSdkEvent(String actionType, NotificationAction action, String subType) {
        DeliveryEvent sdkEvent = new DeliveryEvent(context, actionType,
                action, null);
        sdkEvent.subType = subType;
        this.analytics.attach(this.context, sdkEvent);
    }

    @Override
    public final void handleIntent(Intent intent) {
        final String intentAction = intent.getAction();
        PendingIntent pExpirationIntent =
                intent.getParcelableExtra("pExpirationIntent");
        NotificationAction notificationAction = EngageUtil.bytesToParcelable(intent.getByteArrayExtra("engageNotificationAction"), NotificationAction.CREATOR);
        // A missing id defaults to 0, so cancel below then targets notification id 0.
        int notificationId = intent.getIntExtra(("notificationId"), 0);
        boolean dismiss = intent.getBooleanExtra("dismiss", true);
        String subType = intent.getStringExtra("subType");
        if ("com.cybemex.engage.action.notification".equalsIgnoreCase(intentAction)) {
            String eventName = "Deleted";
            if (notificationAction != null) {
                if (ActionType.EXPIRED == notificationAction.getType()) {
                    // Notification has expired.
                    if (!ActiveNotificationStore.isCleared(notificationAction.getUserId(), notificationAction.getTransactionId())) {
                        eventName = "Expired";
                        sendSdkEvent(eventName, notificationAction, intent.getStringExtra("subType"));
                        String.format("NotificationId=%d expired", notificationId);
                        if(!TextUtils.isEmpty(notificationAction.getText())) {
                            // The copy is rebuilt from the parceled action with no delete intent
                            // and not sticky, and uses the color and icon saved under this
                            // notification id by applyColorsAndImages.
                            notificationBuilder = createBuilder(null, notificationAction.getTitle(), notificationAction.getSubtitle(), notificationAction.getText(), notificationAction.getChannelId(), false);
                            EngageUtil.applyNotificationColor(this.context, EngagePreferences.getInstance(this.context).getStringOrEmpty(String.format(Locale.US, "%s-%d", "color", notificationId)), notificationBuilder);
                            EngageUtil.applyNotificationIcon(this.context, EngagePreferences.getInstance(this.context).getStringOrEmpty(String.format(Locale.US, "%s-%d", "image", notificationId)), notificationBuilder);
                            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(EngageUtil.fromHtml(notificationAction.getText())));
                            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                            Notification notification = notificationBuilder.build();
                            // A fresh random id keeps this copy alive when cancel(notificationId)
                            // below removes the original, because the expiry intent carries no
                            // dismiss extra and so dismiss is true.
                            this.notificationManager.notify(random.nextInt(), notification);
                        }
                    } else {
                        String.format(Locale.US, "Notification TransactionId=%s was recalled. Not triggering expiration notification", notificationAction.getTransactionId());
                        Log.i(TAG, "Notification was recalled. Not triggering expiration notification");
                        eventName = "Expired_Removed";
                        sendSdkEvent(eventName, notificationAction, subType);
                    }
                } else {
                    if(notificationAction.getEventName() != null) {
                        eventName = notificationAction.getEventName();
                    }
                    sendSdkEvent(eventName, notificationAction, subType);
                    // Collapses the notification shade after a button action that has an event
                    // name, unless the action is DISMISS. From Android 12 the system does that
                    // itself and the broadcast throws for apps that target it.
                    if (!ActionType.DISMISS.equals(notificationAction.getType()) && notificationAction.getEventName() != null
                            && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                        context.sendBroadcast(it);
                    }
                    // Any user action on the notification other than expiry stops the scheduled
                    // expiry alarm, so no expiry copy appears later.
                    if (pExpirationIntent != null) {
                        alarmManager.cancel(pExpirationIntent);
                    }
                }

            }
            if (dismiss) {
                String.format("Cancelling notification Id=%d", notificationId);
                notificationManager.cancel(notificationId);
            }
            broadcastAction(notificationAction);
            ActiveNotificationStore.clearNotification(this.context, intent);
        }
    }

    /**
     * Broadcasts the notification action to the host application.
     */
    public final void broadcastAction(NotificationAction notificationAction) {
        // The broadcast is limited to the host package and to receivers that hold the permission
        // returned by getBroadcastPermission.
        final Intent broadcastIntent = new Intent("com.cybemex.engage.notification.action");
        broadcastIntent.setPackage(EngageUtil.getPackageName(context));
        broadcastIntent.putExtra("notificationAction", notificationAction);
        context.sendBroadcast(broadcastIntent, EngageUtil.getBroadcastPermission
        (context));
    }

    /**
     * A LOGOUT event removes active notifications with the reason Logout_Cleared and any other
     * event with Deregister_Cleared, and the user's active list is then reset to empty.
     */
    public static void clearNotifications(Context context,
            RegistrationEvent registrationEvent, User user) {
        if(RegistrationEvent.LOGOUT.equals(registrationEvent)) {
            ActiveNotificationStore.removeAllNotifications(context, "Logout_Cleared", user);
        } else {
            ActiveNotificationStore.removeAllNotifications(context, "Deregister_Cleared", user);
        }
        user.updateActiveNotifications(context, new ArrayList<>());
    }

    /**
     * The campaign JSON is extended with the sent date, the local delivery time and the
     * transactionId and stored as the user's campaign, replacing any earlier one, so only the
     * latest delivered campaign is kept. With no stored user nothing is saved.
     */
    public final void recordDelivery(BaseNotification baseNotification) {
        JSONObject jsonObject = baseNotification.campaign.toJson();
        try {
            jsonObject.put("sentDate", baseNotification.sentDate);
            jsonObject.put("deliveredDate", EngageUtil.getLocalTime());
            jsonObject.put("transactionId", baseNotification.transactionId);
            User user = EngagePreferences.getInstance(context).getUser(baseNotification.userId);
            if(user != null) {
                user.campaign = jsonObject;
                EngagePreferences.getInstance(context).saveUser(user);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error saving campaign object", e);
        }
    }

    /**
     * Dispatches on the payload type, ignoring case; an empty or unrecognized type does nothing.
     * For recall, a templateId in the data takes priority over a transactionId, and those over
     * recallAll; User_Acknowledged is sent when removeNotification returns false, or after
     * recallAll when the user's notification list is empty. Exceptions while reading the recall
     * data are only logged.
     */
    public final void handleBackgroundPush(BackgroundPayload backgroundPayload) {
        if (!TextUtils.isEmpty(backgroundPayload.type)) {
            if ("broadcast".equalsIgnoreCase(backgroundPayload.type)) {
                broadcastAction(new NotificationAction(backgroundPayload, ActionType.BACKGROUND));
                return;
            }
            if ("recall".equalsIgnoreCase(backgroundPayload.type)) {
                User user = EngagePreferences.getInstance(this.context).getUser(backgroundPayload.userId);
                try {
                    JSONObject jsonObject = backgroundPayload.data;
                    if (user != null) {
                        if (jsonObject.has("templateId")) {
                            if (!ActiveNotificationStore.removeNotification(this.context, jsonObject.getString("templateId"), "Recalled", user)) {
                                sendEventFor("User_Acknowledged", backgroundPayload);
                            }
                        } else if (jsonObject.has("transactionId")) {
                            if (!ActiveNotificationStore.removeNotification(this.context, jsonObject.getString("transactionId"), "Recalled", user)) {
                                sendEventFor("User_Acknowledged", backgroundPayload);
                            }
                        } else if (jsonObject.has("recallAll") && jsonObject.getBoolean("recallAll")) {
                            ActiveNotificationStore.removeAllNotifications(this.context, "Recalled", user);
                            if (user.getNotifications().size() == 0) {
                                sendEventFor("User_Acknowledged", backgroundPayload);
                            }
                            user.updateActiveNotifications(this.context, new ArrayList<>());
                        }
                    }
                } catch (Exception ex) {
                    Log.w(TAG, "No data exists for recall, clearing all notifications.");
                }
            } else if("register".equalsIgnoreCase(backgroundPayload.type)) {
                User user = EngagePreferences.getInstance(this.context).getUser(backgroundPayload.userId);
                if(user != null) {
                    EngageApp.register(user.getUserId(), user.getRegistrationState());
                }
            } else if ("ping".equalsIgnoreCase(backgroundPayload.type)) {
                try{
                    // A ping reports every stored user's registration state keyed by the user id
                    // string; when getUsers returns null no event is sent.
                    JSONObject data = new JSONObject();
                    List<User> users = EngagePreferences.getInstance(this.context).getUsers();
                    if(users != null) {
                        for(int i = 0; i < users.size(); i++) {
                            data.put(users.get(i).getUserId().toString(), users.get(i)
                                    .getRegistrationState());
                        }
                        sendEventWithData("Ping_Received", backgroundPayload, data);
                    }
                } catch (Exception ex) {}
            } else if ("logout".equalsIgnoreCase(backgroundPayload.type)) {
                // Logout and deregister both go through notifyUserStateChange and differ in the
                // event and the boolean flag passed.
                EngageApp.notifyUserStateChange(backgroundPayload.userId, RegistrationEvent.LOGOUT, true);
            } else if ("channel".equalsIgnoreCase(backgroundPayload.type)) {
                ChannelManager.getInstance(this.context).applyChannelSettings(backgroundPayload.data, true);
            } else if ("deregister".equalsIgnoreCase(backgroundPayload.type)) {
                EngageApp.notifyUserStateChange(backgroundPayload.userId, RegistrationEvent.DEREGISTRATION, false);
            }
        }
    }

    /**
     * Repeats the matching of resolveNotificationId: a collapse-key match is removed from the
     * store as Collapsed and a same-template match with equal text and title as Replaced, and the
     * new notification is posted under the old system id so it replaces the old one in place.
     * Because this can run after an asynchronous image load, the store is queried again here. The
     * new record is then saved with notificationId and the expiry request code.
     */
    public final void postNotification(ForegroundPayload payload, int notificationId, int requestId, Notification notification) {
        String templateId = payload.content.templateId;
        User user = EngagePreferences.getInstance(this.context).getUser(payload.userId);
        StoredNotification existingNotification = ActiveNotificationStore.findByTemplateId
                (templateId, user);
        StoredNotification existingCollapseNotification = ActiveNotificationStore
                .findByCollapseKey(payload.collapseKey, user);
        if(existingCollapseNotification != null) {
            ActiveNotificationStore.removeNotification(this.context, payload.collapseKey, "Collapsed", user);
            this.notificationManager.notify(existingCollapseNotification.notificationId, notification);
        }  else if (existingNotification != null && existingNotification.text
                .equalsIgnoreCase(payload.content.text) && existingNotification.title
                .equalsIgnoreCase(payload.content.title)) {
            ActiveNotificationStore.removeNotification(this.context, templateId, "Replaced", user);
            this.notificationManager.notify(existingNotification.notificationId, notification);
        } else {
            this.notificationManager.notify(notificationId, notification);
        }
        ActiveNotificationStore.addNotification(this.context, payload, notificationId, requestId);
    }
}
