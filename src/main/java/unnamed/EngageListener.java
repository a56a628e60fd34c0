package unnamed;

/**
 * Install and update tracking: turns the Play install referrer into a stored install request and
 * sends stored install and update requests to the server.
 */
public interface EngageListener {
    void processInstallReferrer(String referrer);

    void trackAppInstall(AppInstallCallback callback);

    void trackAppUpdate(AppInstallCallback callback, boolean checkPendingSmartLink);
}
