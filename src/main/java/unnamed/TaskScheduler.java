package unnamed;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

/**
 * Runs tasks on the background executor; tasks handed to it before start() wait and are run,
 * in the order given, when it starts.
 */
public final class TaskScheduler implements ExecutorComponent, LifecycleComponent {
    public final Executor backgroundExecutor;
    public Queue<Runnable> pending = new ArrayDeque<>();

    public TaskScheduler(Executor backgroundExecutor) {
        this.backgroundExecutor = backgroundExecutor;
    }

    @Override
    public void execute(Runnable task) {
        synchronized (this) {
            if (pending != null) {
                pending.add(task);
                return;
            }
        }
        backgroundExecutor.execute(task);
    }

    @Override
    public void start() {
        Queue<Runnable> waiting;
        synchronized (this) {
            waiting = pending;
            pending = null;
        }
        if (waiting != null) {
            for (Runnable task : waiting) {
                backgroundExecutor.execute(task);
            }
        }
    }
}
