/*
 * Returns one constant user-agent string that takes no runtime values.
 */
package unnamed;

public final class UserAgent {
    public static String getUserAgent() {
        return "okhttp/3.14.7";
    }
}
