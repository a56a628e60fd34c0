/*
 * Delivers a finished task to the holder's completion listener, if one is registered.
 */
package unnamed;

import com.google.android.gms.tasks.Task;

public final class TaskResultDispatcher implements Runnable {

	public final CompletionListenerHolder owner;
	public final Task task;

	public TaskResultDispatcher(CompletionListenerHolder owner, Task task) {
		this.owner = owner;
		this.task = task;
	}

	@Override
	public final void run() {
		// The listener is checked and called under the holder's lock, so it cannot be cleared
		// between the null check and the call.
		synchronized(CompletionListenerHolder.getLock(owner)) {
			if(CompletionListenerHolder.getListener(owner) != null) {
				CompletionListenerHolder.getListener(owner).onComplete(task);
			}
		}
	}
}
