package unnamed;

/**
 * A part of the graph that is started once the graph's eager components exist.
 */
public interface LifecycleComponent {
    void start();
}
