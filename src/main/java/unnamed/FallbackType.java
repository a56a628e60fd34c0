package unnamed;

/**
 * What a SmartLink opens when its deep link cannot be followed: the web page at fallbackUrl.
 */
public enum FallbackType {
  WEB("Web");

  public String displayName;

  FallbackType(String displayName) {
    this.displayName = displayName;
  }

  /**
   * Matching is exact and case-sensitive. An unknown or null name gives WEB.
   */
  public static FallbackType fromString(String displayName) {
    for (FallbackType val : FallbackType.values()) {
      if (val.displayName.equals(displayName)) {
        return val;
      }
    }

    return WEB;
  }

  @Override
  public final String toString() {
    return displayName;
  }
}
