package unnamed;

/**
 * Why a registration or state update is sent. The name is what goes to the server and what the
 * update state queue stores.
 */
public enum RegistrationEvent {
    NEW_REGISTRATION,
    ANONYMOUS_REGISTRATION,
    PUSH_ENABLED,
    PUSH_DISABLED,
    PUSH_TOKEN_CHANGED,
    APP_VERSION_CHANGED,
    OS_VERSION_CHANGED,
    SDK_VERSION_CHANGED,
    LOCALE_CHANGED,
    STATLE_REGISTRATION,
    NO_CHANGE,
    LOGOUT,
    DEREGISTRATION;

    /**
     * Reads back a stored name, ignoring case; an unknown value gives null.
     */
    public static RegistrationEvent fromValue(String value) {
        for (RegistrationEvent event : values()) {
            if (event.name().equalsIgnoreCase(value)) {
                return event;
            }
        }
        return null;
    }
}
