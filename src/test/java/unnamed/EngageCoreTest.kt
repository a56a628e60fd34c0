/*
 * Runs registration, logout, deregistration, push-token refresh and failure paths through the
 * app's own Application against a server that is started once for the whole class. Results are
 * read from three places: the server's device record, the SDK's preferences, and the
 * registration-status broadcasts Robolectric captured. startEngageService sets the base-URL system
 * property before any test's Application starts, and resetSdk after each test clears the SDK's
 * statics. Each test waits with EngageHost.waitFor, which idles the main looper until its
 * condition holds.
 */
package unnamed

import android.content.Intent
import com.cybemex.discoverdailymi.BuildConfig
import com.cybemex.discoverdailymi.JarvisApplication
import com.cybemex.discoverdailymi.engage.EngageMessageReceiver
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Shadows.shadowOf
import standin.EngageService
import standin.StandInServer
import unnamed.EngageHost.waitFor
import java.net.ServerSocket
import java.util.UUID

/**
 * The Engage SDK's core as the app starts it (JarvisApplication) against the stand-in Engage service. The
 * JVM's own TLS speaks to the stand-in: Robolectric's Conscrypt provider breaks it.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class EngageCoreTest {
    private val app get() = RuntimeEnvironment.getApplication() as JarvisApplication
    private val preferences get() = EngagePreferences.getInstance(app)
    /**
     * The server's record for this device, looked up by the stored device instance id; null until
     * a registration has reached the server.
     */
    private val device get() = engage.devices[preferences.deviceInstanceId.toString()]

    @After
    fun resetSdk() = EngageHost.resetSdk()

    @Test
    fun registerKeepsTheDeviceAndStoresTheUser() {
        EngageRegistration.register()

        // The app's repository keeps the registered user's id as a string.
        val userId = UUID.fromString(app.repository.getEngageUser())
        waitFor("the registration status") { statuses().isNotEmpty() }
        assertEquals(userId.toString(), device!!.userId)
        assertEquals("AUTHENTICATED", device!!.state)
        assertNotNull(EngageApp.fcmToken)
        // The server gets the raw push token, while the stored user keeps its SHA-512 hash.
        assertEquals(EngageApp.fcmToken, device!!.pushToken)
        val user = preferences.getUser(userId)
        assertEquals(RegistrationState.AUTHENTICATED, user.registrationState)
        assertEquals(EngageUtil.hashSha512(EngageApp.fcmToken), user.pushToken)
        assertEquals(userId, preferences.lastAuthenticatedUserId)
        assertEquals(listOf("SUCCESS NEW_REGISTRATION SUCCESS"), statuses())
    }

    @Test
    fun wrongKeyIsRefusedAndNothingIsRegistered() {
        // Re-initializing with a wrong key replaces the key the Application set up.
        EngageApp.initialize(app, "not-the-app-key", app)
        EngageRegistration.register()

        waitFor("the registration status") { statuses().isNotEmpty() }
        // A refused key broadcasts no event, which statuses renders as "null".
        assertEquals(listOf("FAILED null INVALID_API_KEY"), statuses())
        // The key is stored hashed, even though the server refused it.
        assertEquals(EngageUtil.hashSha512("not-the-app-key"), preferences.getStringOrNull("apiKey"))
        assertNull(device)
        assertFalse(preferences.hasUsers())
    }

    @Test
    fun logoutAndDeregisterChangeTheDeviceState() {
        // Without users left the SDK registers an anonymous one, which first waits 10 s for an install
        // referrer (RegistrationImpl.resolveUserId): left out here.
        EngageApp.setAnonymousRegistrationsEnabled(false)
        // Registers a user first, so that the logout and deregister calls have a device record to
        // change.
        registered()

        EngageRegistration.logout()
        waitFor("the logout") { device!!.event == "LOGOUT" }
        // Logout changes only the event: the device stays active and the user becomes anonymous.
        assertTrue(device!!.active)
        waitFor("the user logged out") { preferences.getUsers()[0].registrationState == RegistrationState.ANONYMOUS }

        EngageRegistration.deregister()
        waitFor("the deregistration") { !device!!.active }
        assertEquals("DEREGISTRATION", device!!.event)
        waitFor("the user removed") { !preferences.hasUsers() }
    }

    @Test
    fun failedLogoutIsQueuedAndSentOnTheNextStart() {
        val userId = registered()
        // Nothing listens on this port, so the logout request fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        EngageApp.setBaseUrl("https://127.0.0.1:$closedPort")

        EngageRegistration.logout()
        // Each new RegistrationImpl reads the queue again; it maps the user id to the event that
        // failed.
        waitFor("the queued logout") { RegistrationImpl(app).failedStateQueue.isNotEmpty() }
        assertEquals(mapOf(userId.toString() to RegistrationEvent.LOGOUT), RegistrationImpl(app).failedStateQueue)
        // The server still shows the registration, since the logout never reached it.
        assertEquals("NEW_REGISTRATION", device!!.event)

        EngageApp.setBaseUrl(server.httpsUrl)
        // Restoring the URL and initializing again acts as the next app start, which sends the
        // queued logout.
        EngageApp.initialize(app, BuildConfig.ENGAGE_API_KEY, app)
        waitFor("the logout") { device!!.event == "LOGOUT" }
        waitFor("the queue emptied") { preferences.getStringOrEmpty("updateStateQueue").isEmpty() }
    }

    @Test
    fun newTokenReregistersTheStoredUser() {
        val userId = registered()

        // The service is created and onNewToken is called directly, as when the platform delivers
        // a new token.
        Robolectric.buildService(EngageMessageReceiver::class.java).create().get().onNewToken("refreshed-token")

        waitFor("the new token") { device!!.pushToken == "refreshed-token" }
        assertEquals("PUSH_TOKEN_CHANGED", device!!.event)
        waitFor("the user's new token") { preferences.getUser(userId).pushToken == EngageUtil.hashSha512("refreshed-token") }
    }

    @Test
    fun tokenTheServiceRefusesIsReplaced() {
        // A token with a far expiry that the server never issued.
        preferences.putStringAsync("authToken", """{"success":true,"tokenType":"Bearer","token":"not-issued","expirationDate":"2999-01-01T00:00:00.000Z"}""")

        EngageRegistration.register()

        waitFor("the registration status") { statuses().isNotEmpty() }
        assertEquals(listOf("SUCCESS NEW_REGISTRATION SUCCESS"), statuses())
        assertNotNull(device)
        // The stored token is now one the server issued, replacing the refused one.
        assertTrue(engage.tokens.containsKey(preferences.authToken.token))
    }

    @Test
    fun failedAnswerToAFirstRegistrationIsBroadcast() {
        // A first registration has no stored user yet.
        val request = RegistrationRequest(app, null, "push-token", RegistrationEvent.NEW_REGISTRATION, RegistrationState.ANONYMOUS)
        // The result handler is called directly with a FAILED response; no request is made.
        RegistrationImpl.handleRegistrationResult(RegistrationImpl(app), app, RegistrationResponse(RegistrationStatus.FAILED), request, null)

        waitFor("the registration status") { statuses().isNotEmpty() }
        assertEquals(listOf("FAILED NEW_REGISTRATION SUCCESS"), statuses())
        // A failed first registration leaves no user stored.
        assertFalse(preferences.hasUsers())
    }

    /** Registers the app's user and waits for it; its id. */
    private fun registered(): UUID {
        EngageRegistration.register()
        waitFor("the registration") { statuses().isNotEmpty() }
        // Clears the registration's broadcast, so later statuses() calls see only broadcasts sent
        // after it.
        shadowOf(app).clearBroadcastIntents()
        return UUID.fromString(app.repository.getEngageUser())
    }

    /** The registration-status broadcasts sent: "status event message". */
    private fun statuses(): List<String> = shadowOf(app).broadcastIntents
        .filter { it.action == "com.cybemex.engage.action.registration.status" }
        .map { it: Intent -> "${it.getStringExtra("status")} ${it.getStringExtra("event")} ${it.getStringExtra("message")}" }

    companion object {
        private lateinit var server: StandInServer
        private val engage get() = EngageService.of(server)

        /** The stand-in, and the setting that points the app's Engage base URL at it before the app starts. */
        @BeforeClass
        @JvmStatic
        fun startEngageService() {
            server = StandInServer.start()
            // Trusts the server's certificate before any SDK request runs.
            StandInServer.trustItsCertificate()
            // Adds PATCH to HttpURLConnection's allowed methods for the whole JVM.
            EngageHost.allowPatch()
            System.setProperty("engage.baseUrl", server.httpsUrl)
            // Clears any SDK state that earlier test classes left in the same JVM.
            EngageHost.resetSdk()
        }

        @AfterClass
        @JvmStatic
        fun stopEngageService() {
            System.clearProperty("engage.baseUrl")
            EngageUtil.proxyUrl = null
            // Called after the property and the proxy are cleared, so it no longer runs with
            // either set.
            ChannelDefaults.updateUrls()
            server.stop()
        }
    }
}
