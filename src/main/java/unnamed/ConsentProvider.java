package unnamed;

/**
 * Tells the consent state that holds for an application identifier.
 */
public interface ConsentProvider {
    ConsentState getConsentState(String applicationId);
}
