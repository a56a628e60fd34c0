/*
 * Starts install and update tracking. processInstallReferrer turns a referrer into a request and
 * stores it with a summary record; trackAppInstall later sends the stored install request and any
 * stored update request; trackAppUpdate builds and sends a new update request. Each send is
 * wrapped in an AppInstallTask and submitted through EngageApp. The listeners call back into
 * updateCachedSmartLink and handleFailedRequest, and these steps share state only through
 * EngagePreferences.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;
import java.util.UUID;

/**
 * Tracks the app installation with the install referrer data or an app update event.
 */
public final class AppInstallTracker implements EngageListener {

  /**
   * Used for every preferences lookup here and by the tasks and listeners built from this tracker.
   */
  public final Context context;

  public AppInstallTracker(Context context) {
    this.context = context;
  }

  @Override
  public final void processInstallReferrer(String referrer) {
    final AppUpdateRequest request = new AppUpdateRequest(context, referrer);
    // A null or empty referrer user id skips the UUID step entirely.
    if(!TextUtils.isEmpty(request.referrerUserId)){
      // An id that is not in UUID form is not kept; the rest of the referrer is still processed.
      try {
        EngagePreferences.getInstance(context).saveReferrerUserId(UUID.fromString(request.referrerUserId));
      } catch (IllegalArgumentException e) {
        Log.w("ENGAGE-AppInstallServic", "Referrer user id is not a UUID", e);
      }
    }
    // When the request carries a smart link, one is built from it and saved as both pending and
    // first.
    if(request.smartLinkAttached){
      String smartLinkJson = new SmartLink(request).toJson().toString();
      EngagePreferences.getInstance(context).saveFirstPendingSmartLink(smartLinkJson);
      EngagePreferences.getInstance(context).saveFirstSmartLink(smartLinkJson);
    }
    Log.i("ENGAGE-AppInstallServic", "Saving app install request");
    String.format(Locale.US, "Saving app install request=%s", request.toJson());
    EngagePreferences.getInstance(context).saveAppInstallRequest(request);
    // Set only after the request has been saved, so the flag never claims a referrer whose request
    // was not stored.
    EngagePreferences.getInstance(context).setBoolean("processedInstallReferrer", true);
    AppInstallRecord appInstallRecord = new AppInstallRecord();
    // A missing action defaults to DEEPLINK.
    appInstallRecord.action = request.action != null ? request.action : LinkType.DEEPLINK;
    appInstallRecord.campaign = request.campaign;
    appInstallRecord.channel = request.channel;
    appInstallRecord.client = request.client;
    appInstallRecord.data = request.data;
    appInstallRecord.deeplink = request.deeplink;
    // A missing fallback defaults to WEB.
    appInstallRecord.fallback = request.fallback != null ? request.fallback : FallbackType.WEB;
    appInstallRecord.fallbackUrl = request.fallbackUrl;
    appInstallRecord.installDate = request.installDate;
    appInstallRecord.maximumClientVersion = request.maximumClientVersion;
    appInstallRecord.minimumClientVersion = request.minimumClientVersion;
    appInstallRecord.installType = request.installType;
    appInstallRecord.referrer = request.referrer;
    appInstallRecord.smartLinkClickId = request.smartLinkClickId;
    appInstallRecord.smartLinkId = request.smartLinkId;
    appInstallRecord.smartLinkUrl = request.smartLinkUrl;
    appInstallRecord.transactionId = request.transactionId;
    appInstallRecord.utm = request.utm;
    // Stored under "appInstall", the key updateCachedSmartLink removes once it has handed the
    // record on.
    EngagePreferences.getInstance(context).putStringAsync("appInstall", appInstallRecord.toJson().toString());
  }

  @Override
  public final void trackAppInstall(AppInstallCallback callback) {
    final AppUpdateRequest requestForProcessing = EngagePreferences.getInstance(context)
            .getAppInstallRequest(context,true);
    // Only the stored install request receives the caller's callback.
    if (requestForProcessing != null) {
      enqueueRequest(requestForProcessing, callback);
    }
    final AppUpdateRequest appUpdateRequest = EngagePreferences.getInstance(context).getAppUpdateRequest(context);
    if(null != appUpdateRequest){
      String.format(Locale.US, "Submitting throttled App Update Request=%s", appUpdateRequest.toJson());
      // An update request is sent with no callback, so its outcome is not reported to the caller.
      enqueueRequest(appUpdateRequest,null);
    }
  }

  @Override
  public final void trackAppUpdate(AppInstallCallback callback, boolean isForcedTrack) {
    final SmartLink deferredSmartLink = EngagePreferences.getInstance(context).getPendingSmartLink(false);
    // The update request carries the pending smart link read from preferences and the forced-track
    // flag.
    enqueueRequest(
        new AppUpdateRequest(context, LaunchReason.UPDATE, deferredSmartLink, isForcedTrack), callback);
  }

  /**
   * Enqueues a request that tracks the App Install event.
   */
  public final void enqueueRequest(AppUpdateRequest request, AppInstallCallback callback) {
    final EngageApp.Task queuedTask =
            new EngageApp.Task(new AppInstallTask(this, request, callback));
    // Tagged APP_INSTALL, the same type the error listener uses when it resubmits after a 401.
    queuedTask.type = ChannelDefaults.RegistrationType.APP_INSTALL;
    EngageApp.submitTask(queuedTask);
  }

  public static void updateCachedSmartLink(AppInstallTracker installTracker,SmartLink link) {
    AppInstallRecord appInstallRecord = EngagePreferences.getInstance(installTracker.context).getAppInstall();
    // With no stored record nothing happens and the config is not notified.
    if (appInstallRecord != null) {
      LaunchReason installType = appInstallRecord.getInstallType();
      if(link != null) {
        // A returned link replaces the stored record, keeping only its install date and install
        // type.
        appInstallRecord = new AppInstallRecord(link,appInstallRecord.getInstallDate());
        appInstallRecord.installType = installType;
      }
      // The key is removed before the config is called, so a stored record is handed on at most
      // once.
      EngagePreferences.getInstance(installTracker.context).removeKey("appInstall");
      if(EngageApp.getConfig()!=null) {
        EngageApp.getConfig().handleAppInstall(appInstallRecord);
      }
    }

  }

  /**
   * If sending the App Install event failed, saves the request again with an incremented retry
   * count until the retry limit is reached.
   */
  public static void handleFailedRequest(AppInstallTracker installTracker, AppUpdateRequest request){
    // A request whose retry count is below 5 is counted up and stored again; once the count is 5
    // or more it is only logged and dropped.
    if (request.retryCount < 5) {
      // Install requests go through saveAppInstallRequest; all other types are written as JSON
      // under "appUpdateRequest".
      if(request.installType == LaunchReason.INSTALL)
      {
        EngagePreferences preferences = EngagePreferences.getInstance(installTracker.context);
        request.incrementRetryCount();
        preferences.saveAppInstallRequest(request);
      } else {
        EngagePreferences preferences = EngagePreferences.getInstance(installTracker.context);
        request.incrementRetryCount();
        preferences.putStringAsync("appUpdateRequest", request.toJson().toString());
      }
    } else {
      Log.i("ENGAGE-AppInstallServic", String.format(Locale.US,
          "Failed to track App Install. Max retry count reached, not retrying: %s",
          request.transactionId));
      String.format(Locale.US,
          "Failed to track App Install. Max retry count reached, not retrying: %s", request.toJson());
    }
  }
}
