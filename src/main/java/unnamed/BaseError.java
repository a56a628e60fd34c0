package unnamed;

/**
 * Common base of the SDK's error results.
 */
public abstract class BaseError {
}
