/*
 * Task continuation that reports a finished task, together with the Pair fixed at construction, to
 * a PairTaskHandler. It then returns the task itself as its result, so the next step in the chain
 * sees the original task.
 */
package unnamed;

import android.util.Pair;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public final class PairContinuation implements Continuation {
    public final PairTaskHandler handler;
    public final Pair pair;

    public PairContinuation(PairTaskHandler handler, Pair pair) {
        this.handler = handler;
        this.pair = pair;
    }

    @Override // com.google.android.gms.tasks.Continuation
    public final Object then(Task task) {
        this.handler.onTaskComplete(this.pair, task);
        return task;
    }
}
