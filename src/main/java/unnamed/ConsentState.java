package unnamed;

/**
 * Consent given for the application only (SDK), globally only (GLOBAL), both (COMBINED), or not
 * at all (NONE).
 */
public enum ConsentState {
    NONE,
    SDK,
    GLOBAL,
    COMBINED
}
