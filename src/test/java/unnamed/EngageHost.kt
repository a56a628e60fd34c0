package unnamed

import android.os.Looper
import com.google.firebase.FirebaseApp
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Field
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

/** What the Engage SDK's tests need of their host, the JVM under Robolectric. */
object EngageHost {
    /**
     * The SDK keeps its state in statics (preferences, request queue, token, tasks) that outlive each
     * test's Application; a test starts from none.
     */
    fun resetSdk() {
        // The test's SDK work ends first: a task or request that runs on after the reset remakes the
        // preferences singleton from this test's Application (EngagePreferences.getInstance) for the next.
        while (EngageApp.executor?.isTerminated == false) {
            EngageApp.executor.shutdown()
            EngageApp.executor.awaitTermination(60, TimeUnit.SECONDS)
        }
        RequestQueueHolder.instance?.requestQueue?.apply { cancelAll { true } }?.stop()
        EngagePreferences.instance = null
        RequestQueueHolder.instance = null
        // FirebaseApp needs the main looper, which a class's first setup does not have yet.
        if (Looper.getMainLooper() != null) FirebaseApp.clearInstancesForTest()
        EngageApp.pendingTasks.clear()
        EngageApp.fcmToken = null
        EngageApp.authInProgress = false
        EngageApp.authRetryCount = 0
        EngageApp.anonymousRegistrationsEnabled = true
    }

    /**
     * The SDK sends its state changes as PATCH, which Android's HttpURLConnection sends and the JVM's
     * refuses: its list of methods gets PATCH.
     */
    fun allowPatch() {
        val unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = unsafeField.get(null)
        val methods = HttpURLConnection::class.java.getDeclaredField("methods")
        val base = unsafe.javaClass.getMethod("staticFieldBase", Field::class.java).invoke(unsafe, methods)
        val offset = unsafe.javaClass.getMethod("staticFieldOffset", Field::class.java).invoke(unsafe, methods) as Long
        @Suppress("UNCHECKED_CAST")
        val known = unsafe.javaClass.getMethod("getObject", Any::class.java, Long::class.java).invoke(unsafe, base, offset) as Array<String>
        if ("PATCH" !in known) {
            unsafe.javaClass.getMethod("putObject", Any::class.java, Long::class.java, Any::class.java)
                .invoke(unsafe, base, offset, known + "PATCH")
        }
    }

    /**
     * Runs the main looper (Volley's answers and the SDK's broadcasts) until [done], for at most 60 s: on a
     * busy machine a request can time out and be retried by Volley.
     */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
