package unnamed;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.ArrayList;
import java.util.List;

/**
 * Orders components so that each comes after the components providing its dependencies.
 */
public final class ComponentSorter {
    private ComponentSorter() {
    }

    /**
     * Sorts the list in place; throws DependencyCycleException, naming the components left, when
     * dependencies form a cycle. A dependency that no component provides does not hold a
     * component back.
     */
    public static void sort(List<Component<?>> components) {
        List<Component<?>> left = new ArrayList<>(components);
        List<Component<?>> sorted = new ArrayList<>();
        while (!left.isEmpty()) {
            List<Component<?>> ready = new ArrayList<>();
            for (Component<?> component : left) {
                if (!dependsOnAny(component, left)) {
                    ready.add(component);
                }
            }
            if (ready.isEmpty()) {
                throw new DependencyCycleException(left);
            }
            sorted.addAll(ready);
            left.removeAll(ready);
        }
        components.clear();
        components.addAll(sorted);
    }

    private static boolean dependsOnAny(Component<?> component, List<Component<?>> others) {
        for (Dependency dependency : component.getDependencies()) {
            for (Component<?> other : others) {
                if (other != component && other.getProvidedInterfaces().contains(dependency.getInterface())) {
                    return true;
                }
            }
        }
        return false;
    }
}
