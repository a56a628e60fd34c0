package unnamed;

/**
 * A {@link Action} that returns a fixed value.
 */
public final class ValueAction implements Action {
  public final Object value;

  public ValueAction(Object value) {
    this.value = value;
  }

  public static Action of(Object result) {
    return new ValueAction(result);
  }

  /**
   * Hands the same stored value to the callback and also returns it.
   */
  @Override public Object apply(final Callback callback) {
    final Object result = value;
    Component.deliver(result, callback);

    return result;
  }
}
