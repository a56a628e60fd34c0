package unnamed;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * this class is an {@link OnCompleteListener} that hands a completed {@link Task} to a
 * {@link TaskResultRunnable} on the given executor
 *
 * @param <TResult>          result type of the observed task
 * @param <TContinuationResult> continuation's result type
 */
public final class ContinuationTaskListener<TResult, TContinuationResult> implements OnCompleteListener<TResult> {

    public final Executor executor;
    public final Continuation<TResult, TContinuationResult> continuation;
    public final PendingTask<TContinuationResult> resultSource;

    public ContinuationTaskListener(Executor executor, Continuation<TResult, TContinuationResult> continuation, PendingTask<TContinuationResult> resultSource) {
        this.executor = executor;
        this.continuation = continuation;
        this.resultSource = resultSource;
    }

    /**
     * Static accessor so TaskResultRunnable can read the continuation from the listener it is
     * given.
     */
    public static Continuation getContinuation(ContinuationTaskListener listener) {
        return listener.continuation;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // The continuation never runs inline here; the executor picks the thread, and the runnable
        // gets both the listener and the completed task.
        executor.execute(new TaskResultRunnable(this, task));
    }

    public static PendingTask getResultSource(ContinuationTaskListener listener) {
        return listener.resultSource;
    }
}
