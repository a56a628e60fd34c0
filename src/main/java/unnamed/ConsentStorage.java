/*
 * getInstance lazily builds one shared instance on the application context, and it is synchronized
 * so concurrent first calls create only one. Both checks read a stored time and compare it
 * strictly with the time the caller passes.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored consent records: for each application identifier, and one global record, the time
 * (milliseconds) until which consent holds.
 */
public final class ConsentStorage {
    private static final String PREFS = "consent_storage";
    private static final String GLOBAL_KEY = "global";
    private static ConsentStorage instance;

    public final SharedPreferences prefs;

    private ConsentStorage(Context context) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized ConsentStorage getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentStorage(context.getApplicationContext());
        }
        return instance;
    }

    public boolean hasConsent(String applicationId, long millis) {
        // Keys are "app:" plus the identifier. A missing key reads as 0, so with a stored 1000 and
        // millis 1000 the result is false.
        return prefs.getLong("app:" + applicationId, 0L) > millis;
    }

    public boolean hasGlobalConsent(long millis) {
        return prefs.getLong(GLOBAL_KEY, 0L) > millis;
    }
}
