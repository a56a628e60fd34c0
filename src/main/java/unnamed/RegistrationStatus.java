package unnamed;

/**
 * Outcome of a registration or state update, broadcast to the app as the "status" extra.
 */
public enum RegistrationStatus {
    SUCCESS,
    FAILED,
    NO_CHANGE,
    REMOVED
}
