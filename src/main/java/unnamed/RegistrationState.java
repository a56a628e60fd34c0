package unnamed;

/**
 * Whether a stored user registered anonymously or as a signed-in (authenticated) user.
 */
public enum RegistrationState {
    ANONYMOUS,
    AUTHENTICATED;

    /**
     * Matches the constant name, ignoring case; an unknown value gives ANONYMOUS.
     */
    public static RegistrationState fromString(String value) {
        for (RegistrationState state : values()) {
            if (state.name().equalsIgnoreCase(value)) {
                return state;
            }
        }
        return ANONYMOUS;
    }
}
