/*
 * Maps link types to the display strings used when reading and writing them; unknown strings read
 * back as DEEPLINK.
 */
package unnamed;

public enum LinkType {
  APP_STORE("AppStore"),
  CUSTOM("Custom"),
  DEEPLINK("Deeplink"),
  EXTERNAL_DEEPLINK("ExternalDeeplink"),
  WEB("Web"),
  WEBVIEW("Webview"),
  NONE("None");

  public String displayName;

  LinkType(String displayName) {
    this.displayName = displayName;
  }

  /**
   * Linear search over all values; a null or unknown name, e.g. "Browser", returns DEEPLINK rather
   * than failing.
   */
  public static LinkType fromDisplayName(String displayName) {
    for (LinkType val : LinkType.values()) {
      if (val.displayName.equals(displayName)) {
        return val;
      }
    }

    return DEEPLINK;
  }

  /**
   * Returns the display name, so string conversion gives, e.g., "ExternalDeeplink".
   */
  @Override
  public final String toString() {
    return displayName;
  }
}
