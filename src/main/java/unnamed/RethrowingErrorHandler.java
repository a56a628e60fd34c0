package unnamed;

import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;

public final class RethrowingErrorHandler implements SQLiteEventStore.b {

    public static final RethrowingErrorHandler INSTANCE = new RethrowingErrorHandler();

    public static SQLiteEventStore.b getInstance() {
        return INSTANCE;
    }

    @Override
    public Object a(Object throwable) {
        // If this call returns, throw null raises NullPointerException, so no value is ever
        // returned.
        SQLiteEventStore.b((Throwable) throwable);
        // Should not be reachable
        throw null;
    }
}
