package unnamed;

/**
 * Runs its action; a forced run does it even where an unforced one would find nothing to do.
 */
public interface ActionDispatcher {
    void dispatch(boolean isForced);

    static void dispatch(ActionDispatcher target, boolean isForced) {
        target.dispatch(isForced);
    }
}
