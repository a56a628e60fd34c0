package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Singleton class to manage access to the common {@link RequestQueue}.
 */
public class RequestQueueHolder {

    // Shared request queue
    public RequestQueue requestQueue;

    // Instance of singleton
    public static RequestQueueHolder instance;

    // Application context
    public final Context context;

    public RequestQueueHolder(Context context) {
        this.context = context;
        // This runs after context is assigned, because getRequestQueue reads it. The field is
        // still null here, so the queue is always built.
        this.requestQueue = getRequestQueue();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. Only the context of
     * the first call is kept; later contexts are ignored.
     */
    public static synchronized RequestQueueHolder getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueHolder(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // getApplicationContext() is key, keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new MainThreadCheckingStack());
        }
        return requestQueue;
    }

    /**
     * A custom {@link com.android.volley.toolbox.HurlStack} that fails when attempting to perform network activity on the
     * Main Thread.
     */
    @TargetApi(21)
    public final class MainThreadCheckingStack extends HurlStack
    {
        @Override
        public final HttpURLConnection createConnection(URL url) throws IOException {
            // This check runs before any connection is opened, so a main-thread call never reaches
            // the network.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                Log.w("ENGAGE-ApiHelper", "Attempting to perform network activity on the main thread");
                throw new NetworkOnMainThreadException();
            }

            HttpURLConnection connection = super.createConnection(url);
            // Set on each connection so redirects are followed whatever the class-wide default is.
            connection.setInstanceFollowRedirects(true);
            return connection;
        }
    }
}
