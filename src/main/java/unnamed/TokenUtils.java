/*
 * Decides whether a persisted installation entry must be refreshed, using the current wall-clock
 * time in seconds, and checks identifier strings against a fixed shape.
 */
package unnamed;

import android.text.TextUtils;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class TokenUtils {

    /**
     * Matches an "A" followed by exactly 38 letters, digits, underscores or hyphens, 39 characters
     * in all.
     */
    public static final Pattern TOKEN_PATTERN = Pattern.compile("\\AA[\\w-]{38}\\z");
    /** One hour, in seconds. */
    public static final long EXPIRY_SECONDS = TimeUnit.HOURS.toSeconds(1);

    /**
     * @return true if the entry has no installation id or expires within the next hour
     */
    public boolean isExpired(PersistedInstallation fidEntry) {

        if (TextUtils.isEmpty(fidEntry.getFirebaseInstallationId()))
            return true;

        long currentTimeInSecs = currentTimeSeconds();
        // Example: created at 1000 with 3600 to live ends at 4600; at time 1000 the check is 4600
        // < 4600, false, so not expired; at 1001 it is expired.
        return fidEntry.getExpiresInSecs() + fidEntry.getCreationTime() < currentTimeInSecs + EXPIRY_SECONDS;
    }

    public long currentTimeSeconds() {
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    public static boolean isValidToken(String fid) {
        return TOKEN_PATTERN.matcher(fid).matches();
    }

    public static boolean containsColon(String name) {
        return name.contains(":");
    }
}
