package unnamed;

/**
 * The work of SmartLinkJobIntentService: the install referrer with the pending SmartLink, and the
 * click tracking of a deferred deep link.
 */
public interface SmartLinkHandler {
    void processInstallReferrer(AppInstallCallback callback);

    void handleSmartLink(SmartLink smartLink);
}
