package unnamed;

import com.google.android.gms.internal.base.zal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The executor provider zam holds until another is assigned: a fixed pool of two threads made by
 * the given factory, as the library's default gives; the argument is unused.
 */
public final class DefaultBaseProvider implements zal {
    public DefaultBaseProvider(Object unused) {
    }

    @Override
    public ExecutorService zaa(int unusedCount, ThreadFactory threadFactory, int unusedPriority) {
        return Executors.newFixedThreadPool(2, threadFactory);
    }
}
