/*
 * Turns JSON from the web page into stored push-notification settings and drives Engage
 * registration from them. registerFromJson parses a profile payload and sets the user category.
 * Through applyPeopleSoftData it also seeds a default selection the first time and stores the
 * channel and week-at-a-glance values. registerPushNotification stores a new settings payload and
 * posts it to the settings LiveData. When a channel is present and the enabled flag differs from
 * the stored one, it also registers or deregisters with Engage. The selection is kept as
 * UserSettingRequest JSON, which getUserSettingJson unwraps back to its inner setting.
 */
package unnamed

import android.app.Application
import com.google.gson.Gson
import com.cybemex.discoverdailymi.JarvisApplication
import com.cybemex.discoverdailymi.data.request.NotificationData
import com.cybemex.discoverdailymi.data.request.UserSettingData
import com.cybemex.discoverdailymi.data.request.UserSettingRequest
import com.cybemex.discoverdailymi.data.response.PeopleSoftData
import java.util.Locale

class PushSettingsViewModel(appContext: Application) : SettingsViewModel(appContext) {
    fun applyPeopleSoftData(peopleSoftData: PeopleSoftData?) {
        // Nothing is written unless the nested map is present.
        if (peopleSoftData?.responseData?.response?.map != null) {
            // The default selection is written only while no selection is stored, so it does not
            // overwrite an existing choice. Channel and week-at-a-glance are overwritten on every
            // call.
            if (AppUtils.instance.appComponent.userPushSelection.isNullOrBlank()) {
                val userSettingRequest = UserSettingRequest()
                userSettingRequest.setting = UserSettingData()
                userSettingRequest.setting?.isApiCallSuccess = false
                userSettingRequest.setting?.isEngageRegistrationDone = false
                val notificationData = NotificationData()
                // The match ignores case, so "on", "On" and "ON" enable notifications. Any other
                // value, or a missing one, disables them.
                notificationData.isEnabled =
                    (peopleSoftData.responseData?.response?.map?.notification?.toLowerCase(Locale.ROOT)
                            == "ON".toLowerCase(
                        Locale.ROOT
                    ))
                userSettingRequest.setting?.notification = notificationData
                AppUtils.instance.appComponent.setUserSelection(Gson().toJson(userSettingRequest))
            }
            AppUtils.instance.appComponent.setUserDefaultChannel(peopleSoftData.responseData?.response?.map?.channel)
            AppUtils.instance.appComponent.setWeekAtAGlance(peopleSoftData.responseData?.response?.map?.wag)
        }
    }

    fun registerFromJson(json: String) {
        try {
            val peopleSoftData = Gson().fromJson(json, PeopleSoftData::class.java)
            Logger.debug("FullScreenWebActivity", peopleSoftData?.toString())
            // userCategory becomes 2 when type contains "external" in any case, otherwise 1,
            // including when parsing yields null.
            JarvisApplication.getInstance().userCategory =
                if (peopleSoftData?.type?.contains("external", true) == true) 2 else 1
            applyPeopleSoftData(peopleSoftData)
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.error("FullScreenViewModel", Unit.toString())
        }
    }

    fun registerPushNotification(args: String?) {
        if (args == null)
            return
        // This is read before the new payload is stored, so it still holds the previous selection
        // for the change check below.
        val storedSettings = AppUtils.instance.appComponent.userPushSelection
        var prevUserPushSettings: UserSettingRequest? = null
        if (!storedSettings.isNullOrBlank()) {
            try {
                prevUserPushSettings = Gson().fromJson(storedSettings, UserSettingRequest::class.java)
            } catch (e: Exception) {
                // If the stored JSON cannot be parsed, prevUserPushSettings stays null, and the
                // check below then counts the payload as a change.
                Logger.error("FullScreenViewModel", "Exception parsing existing json stored")
            }
        }

        Logger.debug("FullScreenWebActivity", "registerPushNotification $args")
        val userSettingData = Gson().fromJson(args, UserSettingData::class.java)
        Logger.debug(
            "FullScreenWebActivity",
            "registerPushNotification ${userSettingData?.notification}"
        )
        userSettingData?.let {
            // A payload with no notification object is ignored entirely: nothing is stored or
            // posted.
            userSettingData.notification?.let { notification ->
                val userPushSettings = UserSettingRequest().apply {
                    setting = userSettingData
                }
                Logger.debug("FullScreenWebActivity", "registerPushNotification $args")
                AppUtils.instance.appComponent.setUserSelection(Gson().toJson(userPushSettings))
                // postValue can be called from any thread; observers receive the value later on
                // the main thread.
                getPushSettingsResponse().postValue(Gson().toJson(userPushSettings))
                // Without a channel, the settings are still stored and posted, but the time zone
                // and Engage registration are left untouched.
                userSettingData.channel?.let {
                    Logger.debug(
                        "FullScreenWebActivity",
                        "registerPushNotification ${userSettingData.notification}.channel"
                    )
                    AppUtils.instance.appComponent.setUserDefaultChannel(userSettingData.channel)
                    userSettingData.timeZone?.let {
                        // A blank time zone is not stored, so the previous one is kept.
                        if (it.isNotBlank()) {
                            Logger.debug(
                                "FullScreenWebActivity",
                                "registerPushNotification ${userSettingData.timeZone}"
                            )
                            AppUtils.instance.appComponent.setTimeZone(userSettingData.timeZone)
                        }
                    }
                    // For example, stored enabled=true and new enabled=true returns here, so
                    // resending the same choice does not repeat Engage registration. Stored false
                    // with new true falls through to register.
                    if (prevUserPushSettings?.setting?.notification?.isEnabled == notification.isEnabled) {
                        return //no notification change
                    } else Logger.debug(
                        "FullScreenWebActivity",
                        "Notification matches previous ${prevUserPushSettings?.setting?.notification?.isEnabled == notification.isEnabled}"
                    )

                    if (notification.isEnabled) {
                        EngageRegistration.register()
                    } else {
                        // Disabling deregisters from Engage first, then requests push
                        // deregistration.
                        EngageRegistration.deregister()
                        requestPushDeregistration()
                    }
                }
            }
        }
    }
    /**
     * Returns only the inner setting, serialized again. It returns an empty string when nothing or
     * a blank string is stored, or when the stored JSON has no setting.
     */
    fun getUserSettingJson() : String {
        AppUtils.instance.appComponent.userPushSelection?.let {
            if (it.isNotBlank())
                return Gson().fromJson(it, UserSettingRequest::class.java)?.setting?.let {
                    Gson().toJson(it)
                } ?: ""
        }
        return ""
    }

    companion object
}
