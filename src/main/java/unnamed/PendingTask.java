package unnamed;

/**
 * The task a continuation completes: with its result, with the exception it threw, or as
 * cancelled when the task it continues was cancelled.
 */
public interface PendingTask<TResult> {
    void setResult(TResult result);

    void setException(Exception exception);

    void setCanceled();
}
