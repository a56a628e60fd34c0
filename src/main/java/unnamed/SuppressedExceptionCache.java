/*
 * Caches each throwable's list of suppressed exceptions under keys registered with a reference
 * queue. Each lookup first drains that queue to remove stale entries. It then returns the existing
 * list, or atomically installs a new synchronized Vector.
 */
package unnamed;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Utility for maintaining a cache of the suppressed exception list.
 */
public final class SuppressedExceptionCache {

  public final ConcurrentHashMap<WeakThrowableKey, List<Throwable>> suppressedCache
      = new ConcurrentHashMap<WeakThrowableKey, List<Throwable>>(16, 0.75f, 10);

  public final ReferenceQueue<Throwable> referenceQueue = new ReferenceQueue<Throwable>();
  
  public final List<Throwable> getSuppressedExceptions(Throwable throwable, boolean ignoredFlag) {
    Reference<? extends Throwable> reference = referenceQueue.poll();
    while (reference != null) {
      suppressedCache.remove(reference);
      reference = referenceQueue.poll();
    }
    // Lookup key built without the queue; only the key actually stored is registered with the
    // queue.
    WeakThrowableKey key = new WeakThrowableKey(throwable, null);
    List<Throwable> suppressed = suppressedCache.get(key);
    if (suppressed != null) {
      return suppressed;
    }
    suppressed = new Vector<Throwable>(2);
    // putIfAbsent resolves races: if another thread stored a list first, that list is returned and
    // the new one is discarded.
    List<Throwable> alreadySetSuppressed =
        suppressedCache.putIfAbsent(new WeakThrowableKey(throwable, referenceQueue), suppressed);
    return (alreadySetSuppressed == null) ? suppressed : alreadySetSuppressed;
  }
}
