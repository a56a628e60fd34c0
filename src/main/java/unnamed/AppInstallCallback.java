package unnamed;

/**
 * The app's callback for deferred deep links: a smart link to open, or the error that kept one
 * from being delivered.
 */
public interface AppInstallCallback {
    void onResult(SmartLink smartLink, SmartLinkError error);
}
