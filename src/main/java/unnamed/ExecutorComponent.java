package unnamed;

import java.util.concurrent.Executor;

/**
 * The graph's executor, as other components depend on it.
 */
public interface ExecutorComponent extends Executor {
}
