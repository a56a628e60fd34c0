package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * 组件之间出现依赖循环时抛出
 * ComponentException的子类
 */
public class DependencyCycleException extends ComponentException {
    public DependencyCycleException(List<Component<?>> cycleComponents) {
        // Lists the cycle members via Arrays.toString, for example "[a, b]".
        super("Dependency cycle detected: " + Arrays.toString(cycleComponents.toArray()));
    }
}
