package unnamed;

/**
 * The "message" extra of a registration status broadcast: why a request ended as it did.
 */
public enum ErrorCode {
    SUCCESS,
    ERROR,
    NO_CONNECTION,
    AUTHENTICATION_FAILED,
    INVALID_API_KEY
}
