package unnamed;

import com.google.android.gms.tasks.OnCompleteListener;

/**
 * Holds a completion listener and the lock under which TaskResultDispatcher reads and calls it.
 */
public final class CompletionListenerHolder {
    public final Object lock = new Object();
    public OnCompleteListener listener;

    public CompletionListenerHolder(OnCompleteListener listener) {
        this.listener = listener;
    }

    public static Object getLock(CompletionListenerHolder holder) {
        return holder.lock;
    }

    public static OnCompleteListener getListener(CompletionListenerHolder holder) {
        return holder.listener;
    }
}
