/*
 * Stores app settings in one SharedPreferences, each under a key taken from a string resource and
 * accessed through a new PreferenceStore per call. Setters ignore null, leaving the stored value
 * unchanged. Keys are resolved through JarvisApplication's context, AppUtils' appContext or a
 * passed Context, and a getter and setter of one setting do not always use the same source, so all
 * of them must resolve identical strings. Most reads log the value under the class name.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import com.cybemex.discoverdailymi.JarvisApplication
import com.cybemex.discoverdailymi.R

class UserPreferences constructor(private val preferences: SharedPreferences) {

    val isFirstTime: Boolean
        get() {
            // PreferenceStore holds no state of its own, so building one per call reads and writes
            // the same preferences.
            val userPrefs = PreferenceStore(preferences)
            // Default true: a fresh install reads as first launch until setFirstTimeLaunch(false)
            // is stored.
            val isFirstTime = userPrefs.getBoolean(JarvisApplication.instance.applicationContext.getString(R.string.first_time_launch), true)
            Logger.debug(tag, " readFirstTime $isFirstTime")
            return isFirstTime
        }

    /**
     * Null is ignored, so first-launch state changes only with an explicit true or false.
     */
    fun setFirstTimeLaunch(isFirstTime: Boolean?) {
        if (isFirstTime != null) {
            val userPrefs = PreferenceStore(preferences)
            userPrefs.putBoolean(JarvisApplication.instance.applicationContext.getString(R.string.first_time_launch), isFirstTime)
        }
    }

    /**
     * Resolves its key through the caller's context, unlike most members here.
     */
    fun isWriteStorageDeclined(context: Context): Boolean {
        val userPrefs = PreferenceStore(preferences)
        val isWriteStorageDeclined = userPrefs.getBoolean(context.getString(R.string.write_storage_user_decline_status), false)
        Logger.debug(tag, " readUserDecline $isWriteStorageDeclined")
        return isWriteStorageDeclined
    }

    fun setWriteStorageDeclined(context: Context, writeStorageUserDecline: Boolean?) {
        if (writeStorageUserDecline != null) {
            val userPrefs = PreferenceStore(preferences)
            userPrefs.putBoolean(context.getString(R.string.write_storage_user_decline_status), writeStorageUserDecline)
        }
    }

    /**
     * Declared Boolean? although getBoolean with a default never yields null here.
     */
    fun isUserNotifiedOnPush(): Boolean? {
        val userPrefs = PreferenceStore(preferences)
        val isUserNotified = userPrefs.getBoolean(AppUtils.instance.appContext.getString(R.string.user_notified_push), false)
        Logger.debug(tag, " readUserNotifiedToOnPush $isUserNotified")
        return isUserNotified
    }

    fun setUserNotifiedOnPush(onPush: Boolean?) {
        if (onPush != null) {
            val userPrefs = PreferenceStore(preferences)
            userPrefs.putBoolean(AppUtils.instance.appContext.getString(R.string.user_notified_push), onPush)
        }
    }


    /**
     * Holds the JSON that PushRegistrar.markSettingNotSuccessful parses as UserSettingRequest and
     * writes back through setUserSelection.
     */
    val userPushSelection: String?
        get() {
            val userPushSelection: String?
            val userPrefs = PreferenceStore(preferences)
            userPushSelection = userPrefs.getString(AppUtils.instance.appContext.getString(R.string.user_selection), "")
            Logger.debug(tag, " readUserPushSelection " + userPushSelection)
            return userPushSelection
        }

    /**
     * Kept as text; PushRegistrar parses it with toIntOrNull and sends 2 when it is not an
     * integer.
     */
    val weekAtAGlance: String?
        get() {
            val weekAtAGlance: String?
            val userPrefs = PreferenceStore(preferences)
            weekAtAGlance = userPrefs.getString(AppUtils.instance.appContext.getString(R.string.week_at_a_glance), "")
            Logger.debug(tag, " readWeekAtAGlance " + weekAtAGlance)
            return weekAtAGlance
        }

    fun setWeekAtAGlance(weekAtAGlance: String?) {
        if (weekAtAGlance != null) {
            val userPrefs = PreferenceStore(preferences)
            userPrefs.putString(AppUtils.instance.appContext.getString(R.string.week_at_a_glance), weekAtAGlance)
        }
    }

    val timeZone: String
        get() {
            val timeZone: String?
            val userPrefs = PreferenceStore(preferences)
            timeZone = userPrefs.getString(AppUtils.instance.appContext.getString(R.string.time_zone), "eastern")
            Logger.debug(tag, " readTimeZone " + timeZone)
            // The !! relies on getString returning "eastern" when the key is absent.
            return timeZone!!
        }

    fun setTimeZone(timeZone: String?) {
        if (timeZone != null) {
            val userPrefs = PreferenceStore(preferences)
            // The key comes from JarvisApplication's context while the getter uses
            // AppUtils.appContext; both must yield the same time_zone string.
            userPrefs.putString(JarvisApplication.instance.applicationContext.getString(R.string.time_zone), timeZone)
            Logger.debug(tag, " saveTimeZone $timeZone")
        }
    }

    fun getUserDefaultChannel(): String? {
        val userDefaultChannel: String?
        val userPrefs = PreferenceStore(preferences)
        userDefaultChannel = userPrefs.getString(AppUtils.instance.appContext.getString(R.string.default_channel), "")
        Logger.debug(tag, " readUserDefaultChannel $userDefaultChannel")
        return userDefaultChannel
    }

    fun setUserDefaultChannel(userDefaultChannel: String?) {
        if (userDefaultChannel != null) {
            Logger.debug(tag, " saveUserDefaultChannel $userDefaultChannel")
            val userPrefs = PreferenceStore(preferences)
            userPrefs.putString(AppUtils.instance.appContext.getString(R.string.default_channel), userDefaultChannel)
        }
    }

    fun getEngageUser(): String? {
        val engageId: String?
        val userPrefs = PreferenceStore(preferences)
        engageId = userPrefs.getString(AppUtils.instance.appContext.getString(R.string.engage_user), "")
        Logger.debug(tag, " readEngageUser $engageId")
        return engageId
    }

    fun setEngageUser(engageUser: String?) {
        if (engageUser != null) {
            val userPrefs = PreferenceStore(preferences)
            userPrefs.putString(AppUtils.instance.appContext.getString(R.string.engage_user), engageUser)
        }

    }

    /**
     * Stored verbatim; readers such as markSettingNotSuccessful expect JSON that maps onto
     * UserSettingRequest.
     */
    fun setUserSelection(selection: String?) {
        if (selection != null) {
            val userPrefs = PreferenceStore(preferences)
            userPrefs.putString(AppUtils.instance.appContext.getString(R.string.user_selection), selection)
        }
    }

    /**
     * The SMSESSION cookie of the signed-in session. Reads "" when none has been saved.
     */
    fun getSessionToken(): String? {
        val userPrefs = PreferenceStore(preferences)
        return userPrefs.getString(AppUtils.instance.appContext.getString(R.string.session_token), "")
    }

    fun setSessionToken(sessionToken: String?) {
        if (sessionToken != null) {
            val userPrefs = PreferenceStore(preferences)
            userPrefs.putString(AppUtils.instance.appContext.getString(R.string.session_token), sessionToken)
        }
    }

    companion object {

        /**
         * Shared log tag for the reads above, the simple class name "UserPreferences".
         */
        private val tag = UserPreferences::class.java.simpleName
    }
}
