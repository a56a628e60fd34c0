package unnamed;

/**
 * Marks the second ClientConnectionListener constructor; it carries nothing and is ignored.
 */
public final class AccessMarker {
}
