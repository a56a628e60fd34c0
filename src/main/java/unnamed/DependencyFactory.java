/*
 * getInstance hands out one eagerly built, stateless instance. create passes the container that
 * the component framework supplies straight to DataAccessConsentProvider.create and returns its
 * result.
 */
package unnamed;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * The factory of DataAccessConsentProvider's component: creates the provider from the container.
 */
public final class DependencyFactory implements ComponentFactory<ConsentProvider> {
    private static final DependencyFactory INSTANCE = new DependencyFactory();

    public static DependencyFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public ConsentProvider create(ComponentContainer container) {
        return DataAccessConsentProvider.create(container);
    }
}
