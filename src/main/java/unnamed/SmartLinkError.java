package unnamed;

import android.net.Uri;

/**
 * Handed to AppInstallCallback.onResult in place of a SmartLink that could not be delivered.
 * backupSmartLink, when set, is a link the app can open instead (the SmartLink's short URL).
 */
public class SmartLinkError extends BaseError {

    public enum ErrorType {
        SERVER_ERROR,
        APP_NOT_UPDATED
    }

    public final ErrorType errorType;
    public final String message;
    public final Uri backupSmartLink;

    public SmartLinkError(ErrorType errorType, String message, Uri backupSmartLink) {
        this.errorType = errorType;
        this.message = message;
        this.backupSmartLink = backupSmartLink;
    }
}
