/*
 * Runs one shared manager that decides when a stored in-app notification is shown and which view
 * shows it. enqueueNotification stores a notification in EngagePreferences after dropping one
 * matching queued entry, then calls tryShow when an activity and user are known. tryShow skips
 * blocked cases and hands off to displayNotification, which applies the delay and filter, takes
 * the notification out of storage and lets scheduleDisplay build its view on the main thread. The
 * displaying and canAutoDisplay flags and activeNotifications are shared by all these steps.
 * pollIfDue and applyPollingSettings control when a PollingTask asks the server for more.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Process-wide coordinator for in-app notifications. It tracks the sources currently on screen by
 * key. The displaying flag stops a second display from being scheduled while one is pending.
 * canAutoDisplay gates automatic display.
 */
public final class InAppNotificationManager {
    /**
     * Set in displayNotification and cleared when the posted runnable finishes, when the filter
     * rejects the notification, or when it has expired.
     */
    public boolean displaying;
    /**
     * Cleared when a display is scheduled, and set again by removeActive or by scheduleDisplay on
     * expiry. While false, displayNotification puts notifications back in storage instead of
     * scheduling them.
     */
    public boolean canAutoDisplay = true;
    /**
     * Created lazily by getInstance.
     */
    public static InAppNotificationManager instance;
    /**
     * Keys are the sources' own display keys. isDisplayed and updateForUser look entries up as
     * "transactionId-userId", so a source's display key must follow that form to be found.
     */
    public final ConcurrentMap<String, InAppNotificationDisplay> activeNotifications = new ConcurrentHashMap<>();
    /**
     * When null, passesFilter lets every notification through.
     */
    public DisplayFilter displayFilter;

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized InAppNotificationManager getInstance() {
        if (instance == null) {
            instance = new InAppNotificationManager();
        }
        return instance;
    }

    /**
     * Builds "transactionId-userId" and compares it with each active display's own key, for
     * example "t1-" followed by the user UUID. Null yields false, and so does an empty map.
     */
    public boolean isDisplayed(InAppNotification notification) {
        if (notification == null) {
            return false;
        }
        boolean displayed = false;
        if (activeNotifications.size() > 0) {
            for (String displayKey: activeNotifications.keySet()) {
                InAppNotificationDisplay label = activeNotifications.get(displayKey);
                if (String.format("%s-%s", notification.transactionId, notification.userId).equals(label.getDisplayKey())) {
                    displayed = true;
                    break;
                }
            }
        }
        return displayed;
    }

    public boolean passesFilter(InAppNotification notification) {
        if (displayFilter == null) {
            return true;
        }
        // The action type comes from the string form of the notification's display type.
        return displayFilter.shouldDisplay(new NotificationAction(notification, ActionType.fromString(notification.content.notificationType.toString())));
    }

    /**
     * The stored notification for this user and status may be null. findDisplayed and isDisplayed
     * accept null, and displayNotification returns on it. A notification is handed on only when no
     * active display blocks it and the same one is not already on screen.
     */
    public void tryShow(final Activity activity, View anchor, UUID userId, long requestedDelay, boolean forceBanner, boolean force, String status) {
        final InAppNotification notification = EngagePreferences.getInstance(activity).getInAppNotification(userId, status);
        InAppNotificationDisplay label = findDisplayed(notification);
        if (label != null) {
            String.format(Locale.US, "An in app notification is already being displayed. Type=%s, Id=%s", label.getDisplayType(), label.getDisplayKey());
            Log.i("ENGAGE-InAppNotifSvc", String.format(Locale.US, "An in app notification is already being displayed. Type=%s", label.getDisplayType()));
            return;
        }
        if (this.isDisplayed(notification)) {
            String.format("Notification TransactionId=%s is already displaying for UserId=%s", notification.transactionId, notification.userId);
            return;
        }
        this.displayNotification(notification, activity, anchor, requestedDelay, forceBanner, force);
    }

    /**
     * Returns the first blocking display found. Any non-banner display blocks everything, while a
     * banner blocks only another banner. For example, with only a banner active, an incoming
     * full-screen message gets null and may be shown. Map iteration order decides which entry is
     * returned when several block.
     */
    public InAppNotificationDisplay findDisplayed(InAppNotification notification) {
        if (activeNotifications.size() > 0) {
            for (String displayKey: activeNotifications.keySet()) {
                InAppNotificationDisplay label = activeNotifications.get(displayKey);
                if (label.getDisplayType() == ChannelDefaults.DisplayType.BANNER) {
                    if (notification != null && notification.content.notificationType == ChannelDefaults.DisplayType.BANNER) {
                        return label;
                    }
                } else {
                    return label;
                }
            }
        }
        return null;
    }

    /**
     * Delays are in seconds, and the larger of the content delay and the requested delay wins. For
     * example, requested 0 and content 5 gives 5, scheduled as 5000 ms.
     */
    public void displayNotification(InAppNotification notification, Activity activity, final View anchor,
                                     long requestedDelay, boolean forceBanner, boolean force) {
        if (notification == null) {
            return;
        }
        // Stops a second display from being scheduled while a posted runnable has not yet run.
        if (this.displaying) {
            return;
        }
        this.displaying = true;
        long delay = notification.content.delay;
        if (delay > requestedDelay) {
            requestedDelay = delay;
        }
        boolean passesFilter = false;
        // force skips the filter but not canAutoDisplay, so even a forced notification waits while
        // another display is active.
        if (this.canAutoDisplay && (force || this.passesFilter(notification))) {
            passesFilter = true;
        }
        if (passesFilter) {
            // Set back to true once the display leaves the active set (removeActive) or expires
            // before it is shown.
            this.canAutoDisplay = false;
            // The notification leaves storage before it is shown, so later lookups in tryShow no
            // longer return it.
            EngagePreferences.getInstance(activity).removeInAppNotification(notification, true, true);
            if (requestedDelay == 0) {
                requestedDelay = notification.content.delay;
            }
            // Converts seconds to the milliseconds that Handler.postDelayed expects.
            scheduleDisplay(activity, anchor, notification, forceBanner, requestedDelay * 1000);
        } else {
            // A rejected notification goes back into storage for a later tryShow, and the
            // displaying flag is released.
            EngagePreferences.getInstance(activity).addInAppNotification(notification);
            displaying = false;
        }
    }

    /**
     * Expiry is checked once, when scheduling, not when the delayed runnable runs. An expired
     * notification is reported and both flags are reset, since nothing will reach removeActive.
     */
    public void scheduleDisplay(final Activity activity, final View anchor, final InAppNotification notification, final boolean forceBanner, final long requestedDelay) {
        if (ExpiryChecker.isExpired(notification)) {
            reportStatus(activity, "Expired", notification);
            this.displaying = false;
            this.canAutoDisplay = true;
            return;
        }
        // Views must be created on the main thread, so the presenter is built inside a runnable on
        // the main looper.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                InAppNotificationDisplay source = null;
                // FULL_SCREEN_MESSAGE and FULL_SCREEN_BACKGROUND_IMAGE_MESSAGE share
                // FullScreenMessageView. Any type without a case leaves source null and is
                // reported as an invalid type.
                switch (notification.content.notificationType) {
                    case NATIVE_MODAL: {
                        source = new AlertDialogPresenter(activity, notification, forceBanner);
                        break;
                    }
                    case FULL_SCREEN_IMAGE: {
                        source = new FullScreenImageNotif(activity, notification, forceBanner);
                        break;
                    }
                    case FULL_SCREEN_MESSAGE: {
                        source = new FullScreenMessageView(activity, notification, forceBanner);
                        break;
                    }
                    case FULL_SCREEN_BACKGROUND_IMAGE_MESSAGE: {
                        source = new FullScreenMessageView(activity, notification, forceBanner);
                        break;
                    }
                    case BANNER: {
                        source = new BannerView(activity, anchor, notification, forceBanner);
                        break;
                    }
                }

                if (source != null) {
                    // store the newly created notification for later reference
                    activeNotifications.put(source.getDisplayKey(), source);
                    String.format(Locale.US, "Display InAppNotification TransactionId=%s, Type=%s, Delay=%d", notification.transactionId, notification.content.notificationType, requestedDelay);
                    source.trigger();
                } else {
                    reportStatus(activity, "In_App_Invalid_Type", notification);
                }
                // From here, displayNotification gets past its displaying check again.
                // canAutoDisplay still decides whether it schedules or stores.
                displaying = false;
            }
        }, requestedDelay);
    }

    /**
     * Null is ignored; entries are removed by the source's current key. With the display gone,
     * the next stored notification may be shown automatically.
     */
    public void removeActive(InAppNotificationDisplay source) {
        if (source == null) {
            return;
        }
        activeNotifications.remove(source.getDisplayKey());
        canAutoDisplay = true;
    }

    /**
     * Called by ActivityProvider when an activity comes to the foreground: a stored notification
     * without a destination is shown on it for the last authenticated user, then polling runs
     * when due.
     */
    public void onActivityResumed(Activity activity) {
        UUID userId = EngageApp.getLastAuthenticatedUserId();
        if (userId != null) {
            tryShow(activity, null, userId, 0, false, false, null);
        }
        // Polling is checked on every resume, whether or not a notification was offered.
        pollIfDue(activity);
    }

    /**
     * Starts a PollingTask for this activity when polling is enabled (EngageApp.pollingEnabled and
     * the stored "pollingEnabled" that applyPollingSettings writes) and the stored interval, in
     * seconds, has passed since the last polled date. Without a stored interval the default of
     * InAppPollingConfig (3 days) applies. The task is submitted like every other server call, so
     * it waits for authentication; a poll still waiting from an earlier call is dropped first.
     */
    public void pollIfDue(Activity activity) {
        EngagePreferences preferences = EngagePreferences.getInstance(activity.getApplicationContext());
        if (!EngageApp.isPollingEnabled() || !preferences.getBoolean("pollingEnabled", true)) {
            return;
        }
        Date lastPolledDate = preferences.getLastPolledDate();
        // The interval is stored in seconds. The default 259200 s times 1000 gives 259,200,000 ms.
        long intervalMillis = preferences.prefs.getLong("pollingInterval", 24 * 60 * 60 * 3) * 1000;
        // Without a last polled date, the poll runs at once. A date pushed into the future by
        // applyPollingSettings moves the next poll later by the same amount.
        if (lastPolledDate != null && lastPolledDate.getTime() + intervalMillis > System.currentTimeMillis()) {
            return;
        }
        EngageApp.cancelTasksOfType(ChannelDefaults.RegistrationType.IN_APP_POLLING);
        EngageApp.Task task = new EngageApp.Task(new PollingTask(this, activity));
        task.type = ChannelDefaults.RegistrationType.IN_APP_POLLING;
        EngageApp.submitTask(task);
    }

    /**
     * The enabled flag is always written. The interval is stored only above 86400 s, so 43200
     * leaves the previous value, or the default, in place.
     */
    public static void applyPollingSettings(Context context, InAppPollingConfig config) {
        if (config == null) {
            return;
        }
        EngagePreferences.getInstance(context.getApplicationContext()).setPollingEnabled(config.isPollingEnabled());
        EngagePreferences preferences = EngagePreferences.getInstance(context.getApplicationContext());
        int pollingInterval = config.getPollingInterval();
        if (pollingInterval > 86400) {
            preferences.prefs.edit().putLong("pollingInterval", pollingInterval).apply();
        }
        String.format(Locale.US, "InAppNotification settings: PollingEnabled=%s, PollingInterval=%d, PollingDelay=%d", config.isPollingEnabled(), config.getPollingInterval(), config.getPollingDelay());
        // A delay of 0 or more moves the last polled date to now plus the delay, unless the stored
        // date is already later. For example, a delay of 600 with the default interval means the
        // next poll happens after now plus 600 s plus 3 days.
        if (config.getPollingDelay() >= 0) {
            final Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, config.getPollingDelay());
            Date lastPolledDate = EngagePreferences.getInstance(context).getLastPolledDate();
            Date futureDate = cal.getTime();
            if (lastPolledDate != null && lastPolledDate.after(futureDate)) {
                futureDate = lastPolledDate;
            }
            EngagePreferences.getInstance(context.getApplicationContext()).saveLastPolledDate(futureDate.getTime());
            String.format(Locale.US, "Server returned a PollingDelay of Time=%d, new LastPolledDate=%s", config.getPollingDelay(), futureDate);
        }
    }

    /**
     * notification.content must be present, because both the delivery type and the event type are
     * read from it.
     */
    public static void reportStatus(Context context, String status, InAppNotification notification) {
        final NotificationSink notificationSink = new NotificationSinkImpl();
        final DeliveryEvent deliveryEvent = new DeliveryEvent(context, status, notification, notification.content.deliveryType);
        deliveryEvent.type = notification.content.notificationType.toString();
        notificationSink.attach(context, deliveryEvent);
    }

    /**
     * userId must not be null, since equals is called on it. Each stored notification of this user
     * is dismissed if it is on screen, or else reported with the status directly. Either way it is
     * then removed from storage.
     */
    public void updateForUser(Context context, UUID userId, String status) {
        for (InAppNotification notification : EngagePreferences.getInstance(context).getInAppNotifications()) {
            if (userId.equals(notification.userId)) {
                String key = String.format(Locale.US, "%s-%s", notification.transactionId, notification.userId);
                if (activeNotifications.containsKey(key)) {
                    InAppNotificationDisplay source = activeNotifications.get(key);
                    source.dismissWithEvent(status);
                } else {
                    DeliveryEvent event = new DeliveryEvent(context, status, notification, notification.content.deliveryType);
                    NotificationSinkImpl sink = new NotificationSinkImpl();
                    sink.attach(context, event);
                }
                EngagePreferences.getInstance(context).removeInAppNotification(notification, true, false);
            }
        }
    }

    /**
     * Returns true only when tryShow was called, even if tryShow then showed nothing because
     * another display blocked it.
     */
    public boolean enqueueNotification(Context context, InAppNotification notification) {
        // Without content (e.g. a registration answer that carried none) there is nothing to show.
        if (notification == null || notification.content == null) {
            return false;
        }
        // A NONE type has no presenter in scheduleDisplay, so it is reported and not stored.
        if (notification.content.notificationType == ChannelDefaults.DisplayType.NONE) {
            String.format(Locale.US, "InAppNotification is invalid. TransactionId=%s, UserId=%s", notification.transactionId, notification.userId);
            Log.w("ENGAGE-InAppNotifSvc", "Invalid InAppNotification");
            reportStatus(context, "In_App_Invalid_Type", notification);
            return false;
        }
        int delay = 0;
        if (notification.content != null) {
            delay = notification.content.delay;
        }

        //search/remove any duplicate messages previously sent/queued up for the user
        for (InAppNotification queuedNotification : EngagePreferences.getInstance(context).getInAppNotifications()) {
            boolean duplicateIdFound = false;
            String status = "Duplicate";
            if (queuedNotification.transactionId.equals(notification.transactionId) &&
                    queuedNotification.userId.equals(notification.userId)) {
                String.format(Locale.US, "Removing duplicate notification TransactionId=%s, UserId=%s", notification.transactionId, notification.userId);
                duplicateIdFound = true;
            } else if (!TextUtils.isEmpty(notification.collapseKey) && notification.collapseKey.equals(queuedNotification.collapseKey)) {
                String.format(Locale.US, "Collapsed existing notification by CollapseKey=%s, UserId=%s", notification.collapseKey, notification.userId);
                duplicateIdFound = true;
                status = "Collapsed";
            } else {
                // A field that is null in the queued content makes its comparison false, so a
                // queued item without a subtitle never matches by content.
                InAppContent queuedContent = queuedNotification.content;
                boolean compareUserId = (queuedNotification.userId != null && queuedNotification.userId.equals(notification.userId));
                boolean compareTemplate = (queuedContent.templateId != null && queuedContent.templateId.equals(notification.content.templateId));
                boolean compareTitle = (queuedContent.title != null && queuedContent.title.equals(notification.content.title));
                boolean comparesubTitle = (queuedContent.subtitle != null && queuedContent.subtitle.equals(notification.content.subtitle));
                boolean compareText = (queuedContent.text != null && queuedContent.text.equals(notification.content.text));
                if (compareUserId && compareTemplate && compareTitle && comparesubTitle && compareText) {
                    String.format(Locale.US, "Removing duplicate notification UserId=%s, TemplateId=%s, Title=%s, Subtitle=%s, Text=%s", queuedNotification.userId, queuedContent.templateId, queuedContent.title, queuedContent.subtitle, queuedContent.text);
                    duplicateIdFound = true;
                }
            }

            // remove if a duplicate was found
            if (duplicateIdFound) {
                // The event is built before the entry is removed from storage, and it is sent
                // afterwards.
                DeliveryEvent event = new DeliveryEvent(context, status, queuedNotification, queuedNotification.content.deliveryType);
                EngagePreferences.getInstance(context).removeInAppNotification(queuedNotification, true, true);
                new NotificationSinkImpl().attach(context, event);
                break;
            }
        }

        // add the new notification
        notification.source = ChannelDefaults.NotificationSource.IN_APP;
        EngagePreferences.getInstance(context).addInAppNotification(notification);

        // try to display it right away when an activity is available
        if (ActivityProvider.getInstance().isActivityAvailable() && EngagePreferences.getInstance(context).getLastAuthenticatedUserId() != null) {
            // Looks up by the last authenticated user id, with the destination as the status.
            // The delay passed is the content delay.
            tryShow(ActivityProvider.getInstance().getCurrentActivity(), null, EngageApp.getLastAuthenticatedUserId(), delay, true, false, notification.content.destination);
            return true;
        }
        return false;
    }
}
