package unnamed;

/**
 * The delivery-receipt sink under the name its callers use; the methods are ComponentLifecycle's.
 */
public interface NotificationSink extends ComponentLifecycle {
}
