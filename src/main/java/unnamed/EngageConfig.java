package unnamed;

/**
 * Optional app hook set on EngageApp.config; it is handed each tracked install record.
 */
public interface EngageConfig {
    void handleAppInstall(AppInstallRecord appInstallRecord);
}
