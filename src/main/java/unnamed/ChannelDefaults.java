package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * SDK-wide constants: server endpoints, date formats and the enums shared by tasks and payloads.
 * Every endpoint is built on EngageUtil.getBaseUrl(), and EngageUtil.setProxyUrl rebuilds them, so
 * all requests go to one base URL.
 */
public final class ChannelDefaults {

    public static String AUTH_URL;
    public static String API_URL;
    public static String HANDLER_2;
    public static String POLLING_URL;
    public static String APP_INSTALL_URL;
    public static String trackingUrl;

    static {
        updateUrls();
    }

    /**
     * Server dates: ISO 8601 in UTC. dateFormat is the same formatter under the name the payload
     * classes use.
     */
    public static final SimpleDateFormat DATE_FORMAT = utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    public static final SimpleDateFormat dateFormat = DATE_FORMAT;

    /**
     * The device's local time with its zone offset.
     */
    public static final SimpleDateFormat LOCAL_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    /**
     * A registration older than this (30 days) is sent again.
     */
    public static final long STALE_REGISTRATION_MILLIS = TimeUnit.DAYS.toMillis(30);

    public static final long[] DEFAULT_VIBRATION_PATTERN = new long[]{0, 250, 250, 250};

    /**
     * Rebuilds every endpoint on the current base URL.
     */
    public static void updateUrls() {
        String baseUrl = EngageUtil.getBaseUrl();
        AUTH_URL = baseUrl + "/auth";
        API_URL = baseUrl + "/users";
        HANDLER_2 = baseUrl + "/events";
        POLLING_URL = baseUrl + "/inapp/poll";
        APP_INSTALL_URL = baseUrl + "/installs";
        trackingUrl = baseUrl + "/smartlinks/clicks";
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * The kind of work an EngageApp.Task carries; EngageApp.cancelTasksOfType removes queued tasks
     * by this type.
     */
    public enum RegistrationType {
        REGISTRATION,
        DELIVERY_RECEIPT,
        IN_APP_POLLING,
        APP_INSTALL,
        SMARTLINK
    }

    /**
     * How an in-app notification is shown.
     */
    public enum DisplayType {
        NONE,
        NATIVE_MODAL,
        FULL_SCREEN_IMAGE,
        FULL_SCREEN_MESSAGE,
        FULL_SCREEN_BACKGROUND_IMAGE_MESSAGE,
        BANNER;

        /**
         * Matches the constant name, ignoring case; an unknown or empty value gives NONE.
         */
        public static DisplayType fromString(String value) {
            for (DisplayType type : values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return NONE;
        }
    }

    /**
     * Where a notification came from: a displayed push, a silent (background) push, or in-app.
     */
    public enum NotificationSource {
        FOREGROUND,
        BACKGROUND,
        IN_APP
    }

    /**
     * The channel a smart link click is reported on.
     */
    public enum Channel {
        APP
    }

    /**
     * The action a smart link click is reported with.
     */
    public enum Action {
        APP_DEFERRED_DEEPLINK
    }
}
