/*
 * Keeps one Engage user id in the repository and uses it to log in, log out or deregister through
 * EngageApp. register reuses the stored id when one exists. Otherwise it takes the first user that
 * EngageApp already reports as registered, or falls back to a random UUID, then stores that id and
 * logs in with it. logout and deregister both go through updateRegistration, which does nothing
 * while no id is stored. The stored id is parsed with UUID.fromString before each EngageApp call,
 * so it has to be a UUID string.
 */
package unnamed

import com.cybemex.discoverdailymi.JarvisApplication
import org.json.JSONException
import java.util.Locale
import java.util.UUID

object EngageRegistration {
    val registrationTag : String = "ENGAGE-Registration"
    val logoutAction : String = "logout"
    val deregisterAction : String = "deregister"
    fun getEngageUserId(): String? {
        return JarvisApplication.getInstance().getRepository().getEngageUser()
    }

    fun logout() {
        updateRegistration(logoutAction)
    }

    fun register() {
        Logger.debug(registrationTag, "register")
        try {
            val registeredUsers =
                EngageApp.getRegisteredUsers(AppUtils.instance.appContext)
            val engageUserId = getEngageUserId()
            Logger.debug(
                registrationTag,
                "register engageUsers: $engageUserId users: $registeredUsers"
            )
            // Generate a random UserId if not already present
            if (engageUserId.isNullOrBlank()) {
                // This starts as a random UUID and is replaced only when EngageApp already lists a
                // registered user, so an existing Engage identity wins over a fresh one.
                var userId : UUID = UUID.randomUUID()
                Logger.debug(
                    registrationTag,
                    "register Random id: $userId"
                )
                // Get the first registered userId if it exists
                if (registeredUsers != null && registeredUsers.size > 0)
                {
                    userId = registeredUsers[0].userId
                    Logger.debug(
                        registrationTag,
                        "register Engage existing id: $userId"
                    )
                } else {
                    Logger.debug(registrationTag, String.format(Locale.US, "Generating random UUID for Engage registration UserId=%s", userId))
                    Logger.info(registrationTag, "Generating Engage user")
                }
                Logger.debug(registrationTag, String.format(Locale.US, "Triggering Engage registration UserId=%s", userId))
                Logger.info(registrationTag, "Triggering Engage registration")
                // The id is stored before login so that later logout, deregister and register
                // calls find it and reuse it instead of choosing again.
                AppUtils.repository.setEngageUser(userId.toString())
                EngageApp.login(AppUtils.instance.appContext, userId)
            } else {
                try {
                    Logger.info(registrationTag, "Engage local user id reused for registration if exists $engageUserId")
                    EngageApp.login(AppUtils.instance.appContext, UUID.fromString(engageUserId))
                } catch (e: JSONException) {
                    Logger.error(registrationTag, "Error retrieving Engage userId for registration")
                }
            }
        } catch (e : NullPointerException) {
            // A NullPointerException anywhere in the attempt is logged as a warning and swallowed
            // rather than passed to the caller.
            Logger.warn(registrationTag, "Unable to trigger Engage registration $e")
        }
    }

    /**
     * Returns the id that was acted on, or null if none was stored. This method does not clear the
     * stored id itself.
     */
    fun deregister(): String? {
        Logger.debug(registrationTag, "deregister")
        return updateRegistration(deregisterAction)
    }

    /**
     * Returns the stored id after acting on it, or null when none is stored. Any action other than
     * logoutAction or deregisterAction, including null, calls nothing on EngageApp but still
     * returns the id.
     */
    fun updateRegistration(action : String?) : String? {
        Logger.debug(registrationTag, "updateRegistration : $action")
        // A missing id and a blank id both count as not registered, which matches the check in
        // register.
        if (getEngageUserId().isNullOrBlank())
            return null
        Logger.debug(
            registrationTag,
            "updateRegistration : " + getEngageUserId()
        )
        if (logoutAction == action)
            EngageApp.logout(AppUtils.instance.appContext, UUID.fromString(getEngageUserId()))
        else if (deregisterAction == action)
            EngageApp.deregister(AppUtils.instance.appContext, UUID.fromString(getEngageUserId()))
        return getEngageUserId()
    }
}
