package unnamed;

/**
 * Supplies configuration settings.
 */
public interface ConfigProvider {

    ConfigSettings getSettings();
}
