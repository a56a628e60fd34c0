/*
 * Runs a listener's continuation on a finished task and settles the listener's result source with
 * the outcome: cancelled, an exception, or the continuation's return value. Each path calls
 * exactly one of setCanceled, setException and setResult, and then returns.
 */
package unnamed;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

public final class TaskResultRunnable implements Runnable {
    public final Task task;
    public final ContinuationTaskListener listener;

    public TaskResultRunnable(ContinuationTaskListener listener, Task task) {
        this.listener = listener;
        this.task = task;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // When the task was cancelled the result source is cancelled and the continuation is never run.
        if (this.task.isCanceled()) {
            ContinuationTaskListener.getResultSource(this.listener).setCanceled();
            return;
        }
        Object result;
        try {
            result = ContinuationTaskListener.getContinuation(this.listener).then(this.task);
        } catch (RuntimeExecutionException e) {
            // A RuntimeExecutionException whose cause is an Exception is unwrapped, so the result
            // source gets the original failure. With a null cause or an Error as cause, the
            // wrapper itself is set.
            if (e.getCause() instanceof Exception) {
                ContinuationTaskListener.getResultSource(this.listener).setException((Exception) e.getCause());
                return;
            } else {
                ContinuationTaskListener.getResultSource(this.listener).setException(e);
                return;
            }
        } catch (Exception continuationFailure) {
            ContinuationTaskListener.getResultSource(this.listener).setException(continuationFailure);
            return;
        }
        ContinuationTaskListener.getResultSource(this.listener).setResult(result);
    }
}
