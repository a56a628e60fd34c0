package unnamed;

import android.util.Pair;

import com.google.android.gms.tasks.Task;

/**
 * Told by PairContinuation when the task it continues completes, with the pair it was given.
 */
public interface PairTaskHandler {
    void onTaskComplete(Pair pair, Task task);
}
