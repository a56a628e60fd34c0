/*
 * Error carrying a configuration failure kind, of which BAD_CONFIG is the only one.
 */
package unnamed;

public class ConfigError extends BaseError {

    public enum ErrorType {
        BAD_CONFIG
    }

    public ConfigError(ErrorType error) {

    }
}
