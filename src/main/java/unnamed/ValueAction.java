package unnamed;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * A {@link ComponentFactory} that returns a fixed value.
 */
public final class ValueAction implements ComponentFactory {
  public final Object value;

  public ValueAction(Object value) {
    this.value = value;
  }

  public static ComponentFactory of(Object result) {
    return new ValueAction(result);
  }

  /**
   * Returns the same stored value on every call; the container is not asked.
   */
  @Override public Object create(final ComponentContainer container) {
    return value;
  }
}
