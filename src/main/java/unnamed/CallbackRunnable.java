/*
 * Defers a call to ActionDispatcher.dispatch with a fixed target and forced flag so the call can
 * be run later as a Runnable.
 */
package unnamed;

public final class CallbackRunnable implements Runnable {

    public final ActionDispatcher target;
    public final boolean isForced;

    public CallbackRunnable(ActionDispatcher target, boolean isForced) {
      this.target = target;
      this.isForced = isForced;
    }

    /**
     * Factory that returns the wrapper typed as a plain Runnable.
     */
    public static Runnable create(ActionDispatcher dispatcher,
        boolean isForced) {
      return new CallbackRunnable(dispatcher, isForced);
    }

    @Override
    public void run() {
      ActionDispatcher.dispatch(target, isForced);
    }
  }
