package unnamed;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.util.Set;

/**
 * The container a component's factory is given: it answers from the graph that holds the
 * component.
 */
public final class ComponentContext implements ComponentContainer {
    public final Component<?> component;
    public final BaseComponent graph;

    public ComponentContext(Component<?> component, BaseComponent graph) {
        this.component = component;
        this.graph = graph;
    }

    @Override
    public <T> T get(Class<T> anInterface) {
        Provider<T> provider = graph.getProvider(anInterface);
        return provider == null ? null : provider.get();
    }

    @Override
    public <T> Provider<T> getProvider(Class<T> anInterface) {
        return graph.getProvider(anInterface);
    }

    @Override
    public <T> Deferred<T> getDeferred(Class<T> anInterface) {
        // The graph's providers are all known once it is built: a handler is called at once, or
        // never when nothing provides the interface.
        return handler -> {
            Provider<T> provider = graph.getProvider(anInterface);
            if (provider != null) {
                handler.handle(provider);
            }
        };
    }

    @Override
    public <T> Set<T> setOf(Class<T> anInterface) {
        return graph.getSetProvider(anInterface).get();
    }

    @Override
    public <T> Provider<Set<T>> setOfProvider(Class<T> anInterface) {
        return graph.getSetProvider(anInterface);
    }
}
