package unnamed;

/**
 * The settings a ConfigProvider supplies; nothing reads a member of them yet.
 */
public interface ConfigSettings {
}
