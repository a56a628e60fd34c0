package unnamed;

/**
 * Some static utility methods to check that method arguments or member variables satisfy their
 * conditions.
 */
public final class Preconditions {

  /** Ensures that an object reference is not null. */
  public static <T> T checkNotNull(T reference) {
    // Returns the reference so the check can sit inside an assignment.
    if (reference == null) {
      throw new NullPointerException();
    } else {
      return reference;
    }
  }

  /** Ensures that an object reference is not null. */
  public static <T> T checkNotNull(T reference, String errorMessage) {
    if (reference == null) {
      throw new NullPointerException(errorMessage);
    } else {
      return reference;
    }
  }

  /** Ensures the argument is true. */
  public static void checkArgument(boolean expression, String errorMessage) {
    // Reports a bad argument, whereas checkState reports bad object state with
    // IllegalStateException.
    if (!expression) {
      throw new IllegalArgumentException(errorMessage);
    }
  }

  /** Ensures the state is true. */
  public static void checkState(boolean expression, String errorMessage) {
    if (!expression) {
      throw new IllegalStateException(errorMessage);
    }
  }
}
