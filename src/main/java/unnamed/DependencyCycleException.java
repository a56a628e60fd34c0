/*
 * Exception whose message lists the components of a dependency cycle, formatted with
 * Arrays.toString, which puts each component's toString in brackets.
 */
package unnamed;

import com.google.firebase.components.Component;
import com.google.firebase.components.DependencyException;

import java.util.Arrays;
import java.util.List;

/**
 * 组件之间出现依赖循环时抛出
 * DependencyException的子类
 */
public class DependencyCycleException extends DependencyException {
    public DependencyCycleException(List<Component<?>> cycleComponents) {
        super("Dependency cycle detected: " + Arrays.toString(cycleComponents.toArray()));
    }
}
