package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.installreferrer.api.ReferrerDetails;
import com.cybemex.engage.AppInstallJobIntentService;

import java.util.Locale;

/**
 * Only the referrer lookup and the pending SmartLink are handled inline; the install itself is
 * passed to AppInstallJobIntentService.
 */
public final class SmartLinkImpl implements SmartLinkHandler {
    /**
     * Set while processInstallReferrer runs. Polled by waitForProcessing; while it stays true,
     * callers block for up to 3000ms.
     */
    public static boolean smartLinkInProgress = false;
    public final Context context;

    public SmartLinkImpl(Context context) {
        this.context = context;
    }

    @Override
    public void processInstallReferrer(final AppInstallCallback listener) {
        smartLinkInProgress = true;
        ReferrerDetails referrerDetails = null;
        boolean googleInstallReferrerProcessed = false;
        // Retrieve the install referrer from Google Play if the install has not been processed yet
        if (!(EngagePreferences.getInstance(context).isReferrerProcessed()) &&
                TextUtils.isEmpty(EngagePreferences.getInstance(context).getAppVersion())) {
            // Fetched only on a first run: the referrer is not marked processed and no app version
            // is stored yet.
            referrerDetails = InstallReferrerProvider.getInstance(context).getReferrerDetails();
            googleInstallReferrerProcessed = true;
        }

        // Process install event
        EngageListener installTracker = new AppInstallTracker(context);
        // Without fetched settings this logs a warning and yields an empty referrer, whichever
        // value Log.w returns.
        String googleInstallReferrer = referrerDetails != null ? referrerDetails.getInstallReferrer() :
                Log.w("ENGAGE-SmartLinkImpl", "Install referrer not retrieved from Google Play") == 0 ? "" : "";
        // Process the referrer if it was requested from Google Play
        if (googleInstallReferrerProcessed) {
            installTracker.processInstallReferrer(googleInstallReferrer);
        } else {
            Log.i("ENGAGE-SmartLinkImpl", "App install already processed");
        }

        // Describe how long was waited for the Google Play referrer
        AppUpdateRequest appInstallRequest = EngagePreferences.getInstance(context).getAppInstallRequest(context, false);
        String googlePlayReferrerStatus = appInstallRequest != null ? "referrer received" : "referrer not received";
        String.format(Locale.US, "Waited %dms for Google Play referrer - %s", Integer.valueOf(5000),
                googlePlayReferrerStatus);

        // Fetch pending SmartLink in preferences
        SmartLink smartLinkForProcessing = EngagePreferences.getInstance(context).getPendingSmartLink(true);
        // The listener is told about the pending link here directly, so the install job gets null;
        // otherwise the job gets the listener.
        if (smartLinkForProcessing != null) {
            // Capture the fact that there is a processed pending SmartLink
            EngagePreferences.getInstance(context).setBoolean("processedPendingSmartLink", true);

            AppInstallJobIntentService.enqueueInstall(context, null);
            // Inform listener about the pending SmartLink
            if (listener != null) {
                listener.onResult(smartLinkForProcessing, null);
            }
            // Now, handle the SmartLink
            this.handleSmartLink(smartLinkForProcessing);
        } else {
            AppInstallJobIntentService.enqueueInstall(context, listener);
        }
        smartLinkInProgress = false;
    }

    @Override
    public void handleSmartLink(SmartLink smartLink) {
        // A deferred deep link is reported on the APP channel.
        this.processClick(smartLink, ChannelDefaults.Channel.APP, ChannelDefaults.Action.APP_DEFERRED_DEEPLINK);
    }

    public void processClick(SmartLink smartLink, ChannelDefaults.Channel channel, ChannelDefaults.Action action) {
        Log.i("ENGAGE-SmartLinkImpl", "Processing SmartLink click request");
        // Tracking runs later on the Engage queue, not on the caller's thread.
        EngageApp.Task task = new EngageApp.Task(new SmartLinkClickTask(this, smartLink, channel, action));
        task.type = ChannelDefaults.RegistrationType.SMARTLINK;
        EngageApp.submitTask(task);
    }

    // Waits up to 3 seconds while a SmartLink is being processed
    public static void waitForProcessing() {
        // Counts sleeps rather than elapsed time: at most 30 sleeps of 100ms, giving 3000.
        // Interrupts are swallowed and the loop carries on.
        int waited = 0;
        while(SmartLinkImpl.smartLinkInProgress && waited < 3000) {
            try {
                waited += 100;
                Thread.sleep(100L);
            } catch (Exception ignored) {}
        }
        String.format(Locale.US, "Waited Duration=%dms for SmartLink processing to complete", Integer.valueOf(waited));
    }

    /**
     * Static accessor that SmartLinkClickTask uses to reach the context.
     */
    public static Context getContext(SmartLinkImpl smartLinkImpl) {
        return smartLinkImpl.context;
    }
}
