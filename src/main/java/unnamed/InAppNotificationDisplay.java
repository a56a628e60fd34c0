package unnamed;

/**
 * An in-app notification on screen: found by its display key, shown by trigger, dismissed with an event.
 */
public interface InAppNotificationDisplay {
    String getDisplayKey();
    void dismissWithEvent(String dismissEvent);
    void trigger();
    ChannelDefaults.DisplayType getDisplayType();
}
