package unnamed;

/**
 * Set on InAppNotificationManager.displayFilter by the host app to decide whether an in-app
 * notification may be shown automatically. A rejected notification stays stored for later.
 */
public interface DisplayFilter {
    boolean shouldDisplay(NotificationAction action);
}
