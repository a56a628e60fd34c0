/*
 * Checked exception for smart link failures that can keep the exception that caused it.
 */
package unnamed;

public final class SmartLinkException extends Exception {
    public SmartLinkException(String message) {
        super(message);
    }

    public SmartLinkException(String message, Exception innerException) {
        super(message, innerException);
    }
}
