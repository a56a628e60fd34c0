/*
 * Fetches the Play install referrer synchronously. It connects an InstallReferrerClient, waits on
 * a latch that the connection callbacks release, and then closes the client. getInstance keeps one
 * process-wide instance, built on the application context when there is one. Each
 * getReferrerDetails call opens and closes its own connection, so nothing is cached between calls.
 */
package unnamed;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the install referrer from Google Play through the Play install referrer client. The caller
 * (a job thread) blocks for up to 5000ms while the client connects.
 */
public final class InstallReferrerProvider {
    public static InstallReferrerProvider instance;
    public final Context context;

    public InstallReferrerProvider(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized InstallReferrerProvider getInstance(Context context) {
        if (instance == null) {
            instance = new InstallReferrerProvider(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * Returns null when Google Play gives no referrer in time or answers with an error.
     */
    public ReferrerDetails getReferrerDetails() {
        // The one-element array lets the callback hand its result back through a final local.
        final ReferrerDetails[] details = new ReferrerDetails[1];
        final CountDownLatch done = new CountDownLatch(1);
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        try {
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        try {
                            details[0] = client.getInstallReferrer();
                        } catch (RemoteException | RuntimeException e) {
                            Log.e("ENGAGE-InstallReferrer", "Error reading the install referrer", e);
                        }
                    } else {
                        Log.w("ENGAGE-InstallReferrer", "Install referrer not available, response code " + responseCode);
                    }
                    // Counted down for every setup result, success or not, so the wait ends as
                    // soon as the service answers.
                    done.countDown();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // A disconnect also releases the wait. details then stays null unless it was
                    // already set.
                    done.countDown();
                }
            });
            // The await result is ignored, so on timeout the method goes on and returns whatever
            // details holds by then.
            done.await(5000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            Log.e("ENGAGE-InstallReferrer", "Error connecting to the install referrer service", e);
        }
        // Reached on every path, including timeout and interruption.
        client.endConnection();
        return details[0];
    }
}
