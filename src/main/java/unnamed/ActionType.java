package unnamed;

/**
 * What a notification action does or why it fired. Buttons carry FOREGROUND, BACKGROUND or
 * DISMISS; EXPIRED and DELETED mark the expiry alarm and a swiped-away notification.
 */
public enum ActionType {
    FOREGROUND,
    BACKGROUND,
    EXPIRED,
    DELETED,
    DISMISS,
    UNKNOWN,
    NONE;

    /**
     * Matches the constant name, ignoring case. An empty value gives NONE, any other unmatched
     * value UNKNOWN.
     */
    public static ActionType fromString(String value) {
        if (value == null || value.length() == 0) return NONE;
        for (ActionType type : values()) {
            if (type.name().equalsIgnoreCase(value)) return type;
        }
        return UNKNOWN;
    }

}
