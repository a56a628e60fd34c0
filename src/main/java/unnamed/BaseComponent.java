package unnamed;

import com.google.firebase.inject.Provider;

import java.util.Set;

/**
 * What ComponentGraph offers the components it holds: one provider per interface, and one
 * provider of the set of all values given under an interface.
 */
public abstract class BaseComponent {
    public abstract <T> Provider<T> getProvider(Class<T> anInterface);

    public abstract <T> Provider<Set<T>> getSetProvider(Class<T> anInterface);
}
