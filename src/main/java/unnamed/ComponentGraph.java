/*
 * Dependency container that turns registered components into lazily created instances and lets
 * callers look them up by interface. The constructor gathers a scheduler component, every
 * registrar's components and any non-null extra components, orders them with ComponentSorter, and
 * wraps each in a Lazy whose factory receives a ComponentContext over this graph. Value components
 * are then indexed one-to-one by interface and checked against every required dependency, while
 * the rest are grouped into per-interface set providers. initializeEagerComponents forces the
 * eager ones and then starts the scheduler.
 */
package unnamed;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.DependencyException;
import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class ComponentGraph extends BaseComponent {
  /**
   * Holds one Lazy per component; the other maps reuse these same Lazy objects, so each
   * component's factory is reached through a single Lazy.
   */
  public final Map<Component<?>, Lazy<?>> providersByComponent =
      new HashMap<>();
  public final Map<Class<?>, Lazy<?>> providersByInterface =
      new HashMap<>();
  public final Map<Class<?>, Lazy<Set<?>>> setProvidersByInterface =
      new HashMap<>();

  public static final Provider<Set<Object>> EMPTY_SET_PROVIDER =
      Collections::emptySet;
  public final TaskScheduler scheduler;

  public ComponentGraph(
      Executor backgroundExecutor,
      Iterable<ComponentRegistrar> componentRegistrars,
      Component<?>... extraComponents) {

    scheduler = new TaskScheduler(backgroundExecutor);
    List<Component<?>> allComponents = new ArrayList<>();
    // The scheduler instance is registered first as a ready value under TaskScheduler,
    // ExecutorComponent and LifecycleComponent, so other components can depend on it like any
    // other value.
    allComponents.add(Component.of(scheduler, TaskScheduler.class, ExecutorComponent.class, LifecycleComponent.class));
    for (ComponentRegistrar registrar : componentRegistrars) {
      allComponents.addAll(registrar.getComponents());
    }
    for (Component<?> component : extraComponents) {
      if (component != null) {
        allComponents.add(component);
      }
    }
    ComponentSorter.sort(allComponents);

    // wrap every component in a cached provider
    for (Component<?> component : allComponents) {
      // Filled before indexing, because both index methods and validateDependencies iterate this
      // map.
      providersByComponent.put(
          component, new Lazy<>(() -> provideComponent(this, component)));
    }

    // index the eager components by interface
    indexEagerComponents();

    // build set providers for the remaining components
    indexProvidersByInterface();
  }

  public static Object provideComponent(ComponentGraph graph, Component<?> component) {
    return component.getFactory().create(new ComponentContext(component, graph));
  }

  public final void indexProvidersByInterface() {
    Map<Class<?>, Set<Lazy<?>>> protoSetProviders = new HashMap<>();

    for (Map.Entry<Component<?>, Lazy<?>> e : providersByComponent.entrySet()) {
      Component<?> component = e.getKey();

      // eager components are indexed separately
      if (component.isValue()) {
        continue;
      }
      Lazy<?> provider = e.getValue();
      // A non-value component is added to the set of every interface it provides, so one Lazy can
      // appear under several interfaces.
      for (Class<?> iface : component.getProvidedInterfaces()) {
        if (!protoSetProviders.containsKey(iface)) {
          protoSetProviders.put(iface, new HashSet<>());
        }
        protoSetProviders.get(iface).add(provider);
      }
    }

    // create set providers out of the collected providers
    for (Map.Entry<Class<?>, Set<Lazy<?>>> e :
        protoSetProviders.entrySet()) {
      Set<Lazy<?>> providers = e.getValue();

      setProvidersByInterface.put(
          e.getKey(), new Lazy<>(SetProvider.of(providers)));
    }
  }

  /**
   * Checks that every required {@link Dependency} of every registered component is provided by an
   * indexed interface.
   */
  public final void validateDependencies() {
    for (Component<?> component : providersByComponent.keySet()) {
      for (Dependency dependency : component.getDependencies()) {
        // Only value components have been indexed into providersByInterface at this point, so a
        // required dependency is met only when some value component provides that interface;
        // otherwise the constructor fails with DependencyException.
        if (dependency.isRequired() && !providersByInterface.containsKey(dependency.getInterface())) {
          throw new DependencyException(
              String.format(
                  "Unsatisfied dependency for component %s: %s",
                  component, dependency.getInterface()));
        }
      }
    }
  }


  @Override
  public <T> Provider<Set<T>> getSetProvider(Class<T> anInterface) {
    @SuppressWarnings("unchecked")
    Provider<Set<T>> result = (Provider) setProvidersByInterface.get(anInterface);
    if (result != null) {
      return result;
    }
    // An interface that no non-value component provides gets the shared empty-set provider rather
    // than null.
    return (Provider) EMPTY_SET_PROVIDER;
  }

  /**
   * Maps each interface of an eager component to that component's provider.
   */
  public final void indexEagerComponents() {
    for (Map.Entry<Component<?>, Lazy<?>> mapEntry : providersByComponent.entrySet()) {
      Component<?> component = mapEntry.getKey();

      if (!component.isValue()) {
        continue;
      }

      Lazy<?> provider = mapEntry.getValue();

      for (Class<?> iface : component.getProvidedInterfaces()) {
        // When two value components provide the same interface, the one visited last in the
        // HashMap's iteration order wins.
        providersByInterface.put(iface, provider);
      }
    }

    // every required dependency must be provided by an indexed interface
    validateDependencies();
  }

  /**
   * Returns an unmodifiable set of the values of the given providers.
   */
  public static Set collectValues(Set<Lazy<?>> providers) {
    Set<Object> values = new HashSet<>();
    for (Lazy<?> provider : providers) {
      // Calling get creates any value not made yet; equal values from different providers collapse
      // into one set element.
      values.add(provider.get());
    }
    return Collections.unmodifiableSet(values);
  }

  /**
   * Creates the always eager components, and the components that are eager if enabled when
   * {@code eagerIfEnabled} is set, then starts the scheduler.
   */
  public void initializeEagerComponents(boolean eagerIfEnabled) {
    for (Map.Entry<Component<?>, Lazy<?>> mapEntry : providersByComponent.entrySet()) {
      Component<?> comp = mapEntry.getKey();
      Lazy<?> provider = mapEntry.getValue();
      // && binds tighter than ||, so this reads isAlwaysEager() || (isEagerInDefaultApp() &&
      // eagerIfEnabled): always-eager components are created even when eagerIfEnabled is false.
      if (comp.isAlwaysEager() || comp.isEagerInDefaultApp() && eagerIfEnabled) {
        provider.get();
      }
    }
    // Started only after every eager instance has been created.
    scheduler.start();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> Provider<T> getProvider(Class<T> anInterface) {
    Preconditions.checkNotNull(anInterface, "Null interface requested.");
    // Only value components are in this map, so an interface provided by any other component, or
    // by none, yields null.
    return (Provider<T>) providersByInterface.get(anInterface);
  }

}
