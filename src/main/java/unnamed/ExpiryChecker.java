package unnamed;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Decides whether a notification's content has expired before it is shown.
 */
public final class ExpiryChecker {

    /**
     * Expired when the content's expiration date has passed or, without a date, when its seconds
     * have passed since the notification was sent. Content without an expiration never expires.
     */
    public static boolean isExpired(BaseNotification notification) {
        BasePayload content = notification.getContent();
        if (content == null || content.expiration == null) {
            return false;
        }
        Date now = new Date();
        if (content.expiration.date != null) {
            return now.after(content.expiration.date);
        }
        Date sentDate = notification.getSentDate();
        if (content.expiration.seconds > 0 && sentDate != null) {
            return now.getTime() > sentDate.getTime() + TimeUnit.SECONDS.toMillis(content.expiration.seconds);
        }
        return false;
    }
}
