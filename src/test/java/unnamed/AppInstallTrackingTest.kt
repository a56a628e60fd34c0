/*
 * Runs the SDK's app-start path under Robolectric against a local HTTPS server and checks which
 * install, update and smart-link reports reach it and what the SDK keeps in its preferences. setUp
 * clears the SDK's static state and the shared job queue. A test then starts a server, or points
 * the SDK at a port nothing listens on, and calls startApp. startApp initializes the SDK and hands
 * over to settle, which repeatedly runs the job-service work captured by RecordingJobScheduler and
 * idles the main looper until the test's condition holds. Link callbacks collect in results.
 */
package unnamed

import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.android.installreferrer.api.InstallReferrerClient
import com.cybemex.discoverdailymi.BuildConfig
import com.cybemex.engage.AppInstallJobIntentService
import com.cybemex.engage.SmartLinkJobIntentService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import standin.EngageInstallService
import standin.StandInServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppInstallTrackingTest.RecordingJobScheduler::class])
class AppInstallTrackingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Null until startServer; the retry-limit test never starts one, which is why tearDown uses a
     * safe call.
     */
    private var server: StandInServer? = null
    /**
     * Resolved from the current server on each access, so calling it before startServer fails on
     * the non-null assertion.
     */
    private val service get() = EngageInstallService.of(server!!)
    /**
     * A getter rather than a stored value, so each read goes through EngagePreferences.getInstance
     * after setUp has cleared the previous test's instance.
     */
    private val prefs get() = EngagePreferences.getInstance(app)
    /**
     * Each SDK callback adds one link/error pair; the tests expect it to be empty or to hold
     * exactly one pair.
     */
    private val results = mutableListOf<Pair<SmartLink?, SmartLinkError?>>()

    @Before
    fun setUp() {
        // Done before any request, so the SDK's HTTPS calls to the local server succeed.
        StandInServer.trustItsCertificate()
        // The SDK's singletons still hold the previous test's application.
        EngagePreferences.instance = null
        InstallReferrerProvider.instance = null
        // The old queue is stopped before its holder is dropped, so its dispatchers no longer run
        // requests from the previous test.
        RequestQueueHolder.instance?.requestQueue?.stop()
        RequestQueueHolder.instance = null
        EngageApp.pendingTasks.clear()
        EngageApp.authRetryCount = 0
        EngageApp.authInProgress = false
        // Clears a referrer a previous test set, so tests that set none see the no-referrer case.
        InstallReferrerClient.setInstallReferrerForTest(null)
        // The queue lives in a companion object and would otherwise carry work over from the last
        // test.
        RecordingJobScheduler.work.clear()
        // An anonymous registration would first wait 10 s for an install referrer (RegistrationImpl.resolveUserId)
        // on the SDK's one executor, ahead of the authentication that the reports wait for: left out here.
        EngageApp.anonymousRegistrationsEnabled = false
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    /**
     * Port 0 lets the server pick a free port. A fixed port lets a test bring the server up on the
     * address it earlier gave the SDK while nothing was listening there.
     */
    private fun startServer(httpsPort: Int = 0) {
        server = StandInServer.start(httpsPort = httpsPort)
        // All SDK requests after this go to the local server.
        EngageUtil.setProxyUrl(server!!.httpsUrl)
    }

    /** An app start: the SDK's entry point, then the jobs it enqueues until [done] holds. */
    private fun startApp(done: () -> Boolean) {
        EngageApp.initialize(app, BuildConfig.ENGAGE_API_KEY) { link, error -> results.add(link to error) }
        settle(done)
    }

    private fun settle(done: () -> Boolean) {
        // A 20 s budget covers the whole settle loop, not each round.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // Jobs run before the looper idles, and a round ends only after both have run. Work
            // that a main-thread callback enqueues is therefore picked up in the next round.
            runEnqueuedJobs()
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // check fails with IllegalStateException("timed out") once the deadline passes and the
            // condition is still false.
            check(System.currentTimeMillis() < end) { "timed out" }
            // The pause gives the SDK's executor and network threads time to progress between
            // rounds.
            Thread.sleep(20)
        }
    }

    /** Runs the work that the install and smart-link job services were given, as the system would. */
    private fun runEnqueuedJobs() {
        while (true) {
            // poll returns null once the queue is empty, which ends the loop.
            val (component, intent) = RecordingJobScheduler.work.poll() ?: return
            // Only the two job services are run. Any other component's work has already been taken
            // off the queue and is dropped by the continue.
            val jobService = when (component.className) {
                AppInstallJobIntentService::class.java.name -> AppInstallJobIntentService::class.java
                SmartLinkJobIntentService::class.java.name -> SmartLinkJobIntentService::class.java
                else -> continue
            }
            // create() runs the service's onCreate, so the service is set up before its work is
            // handed to it.
            val controller = Robolectric.buildService(jobService).create()
            // onHandleWork is called synchronously on the test thread, once per queued intent.
            when (val job = controller.get()) {
                is AppInstallJobIntentService -> job.onHandleWork(intent)
                is SmartLinkJobIntentService -> job.onHandleWork(intent)
            }
            // Each work item gets a fresh service instance, destroyed before the next item.
            controller.destroy()
        }
    }

    /** A token the SDK got earlier, as the auth endpoint answers it: it reports without authenticating first. */
    private fun holdToken() = prefs.putStringAsync("authToken", JSONObject().put("success", true).put("tokenType", "Bearer")
        .put("token", "token-1").put("expirationDate", "2099-01-01T00:00:00.000Z").toString())

    /**
     * Null while no failed install report is stored; otherwise the retryCount the SDK saved with
     * it. Used as the settle condition in the retry tests.
     */
    private fun storedInstallRetries(): Int? =
        prefs.getStringOrNull("appInstallRequest")?.let { JSONObject(it).getInt("retryCount") }

    /**
     * A stored trackedAppVersion marks the first start as handled. The second start runs one
     * settle round with { true }, and single() proves that it sent no second report.
     */
    @Test
    fun firstStartWithoutReferrerReportsTheInstallOnce() {
        startServer()

        startApp { prefs.getStringOrNull("trackedAppVersion") != null }
        startApp { true }

        val install = service.installs.single()
        assertEquals("Install", install["installType"].asString)
        // With no referrer the report carries an empty string.
        assertEquals("", install["referrer"].asString)
        assertEquals("1.0", prefs.getStringOrNull("trackedAppVersion"))
        assertTrue(results.isEmpty())
    }

    @Test
    fun firstStartWithSmartLinkReferrerDeliversTheLinkAndTracksTheClick() {
        startServer()
        val referrer = "utm_source=mail&utm_campaign=spring"
        // The server answers this referrer with this smart link, which carries a deeplink, so it
        // can be delivered.
        service.addSmartLink(referrer, JSONObject().put("id", "link-1").put("transactionId", "click-tx-1")
            .put("shortUrl", "https://l.example/s1").put("deeplink", "discoverdaily://openddaily?page=news")
            .put("fallback", "Web").put("fallbackUrl", "https://app.example/news").put("data", JSONObject().put("page", "news")).toString())
        InstallReferrerClient.setInstallReferrerForTest(referrer)

        // The click report is the last step of delivering the link, so it is the condition for the
        // first start.
        startApp { service.clicks.isNotEmpty() }
        startApp { true }

        assertEquals(referrer, service.installs.single()["referrer"].asString)
        val (link, error) = results.single()
        assertEquals("link-1", link!!.id)
        assertNull(error)
        assertEquals("click-tx-1", prefs.getStringOrNull("firstInstallTransactionId"))
        val click = service.clicks.single()
        assertEquals("https://l.example/s1", click["smartLinkUrl"].asString)
        assertEquals("APP_DEFERRED_DEEPLINK", click["action"].asString)
        // The app may hand the link on as a Serializable extra, its data with it.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(link) } }.toByteArray()
        assertEquals("news", (ObjectInputStream(ByteArrayInputStream(bytes)).readObject() as SmartLink).data.getString("page"))
    }

    /**
     * The link has no deeplink field. The condition waits until the pending link is marked
     * processed and the install is reported, then checks that no callback came.
     */
    @Test
    fun smartLinkAnsweredWithoutItsDeeplinkIsNotDelivered() {
        startServer()
        val referrer = "utm_source=mail"
        service.addSmartLink(referrer, JSONObject().put("id", "link-3").put("transactionId", "click-tx-3")
            .put("shortUrl", "https://l.example/s3").put("fallback", "Web").put("fallbackUrl", "https://app.example").toString())
        InstallReferrerClient.setInstallReferrerForTest(referrer)

        startApp { prefs.getBoolean("processedPendingSmartLink", false) && service.installs.isNotEmpty() }

        assertTrue(results.isEmpty())
    }

    @Test
    fun referrerWhoseReferrerUserIdIsNoUuidIsStillReported() {
        startServer()
        // The referrerUserId value does not parse as a UUID; the whole referrer must still reach
        // the server unchanged.
        InstallReferrerClient.setInstallReferrerForTest("referrerUserId=not-a-uuid&utm_source=mail")

        startApp { prefs.getStringOrNull("trackedAppVersion") != null }

        assertEquals("referrerUserId=not-a-uuid&utm_source=mail", service.installs.single()["referrer"].asString)
    }

    @Test
    fun referrerNamingASmartLinkDeliversItOnceFromTheReferrer() {
        startServer()
        // The smart link's id, URL, deeplink and fallback are URL-encoded into the referrer
        // itself.
        val referrer = "smartLinkId=link-2&smartLinkUrl=https%3A%2F%2Fl.example%2Fs2" +
            "&deeplink=discoverdaily%3A%2F%2Fopenddaily&fallbackUrl=https%3A%2F%2Fapp.example"
        service.addSmartLink(referrer, JSONObject().put("id", "link-2").put("transactionId", "click-tx-2")
            .put("shortUrl", "https://l.example/s2").put("deeplink", "discoverdaily://openddaily")
            .put("fallback", "Web").put("fallbackUrl", "https://app.example").toString())
        InstallReferrerClient.setInstallReferrerForTest(referrer)

        startApp { service.clicks.isNotEmpty() && prefs.getStringOrNull("trackedAppVersion") != null }

        assertEquals("link-2", results.single().first!!.id)
        // The install report names the link taken from the referrer.
        assertEquals("link-2", service.installs.single()["smartLinkId"].asString)
        assertEquals("https://l.example/s2", service.clicks.single()["smartLinkUrl"].asString)
    }

    @Test
    fun appUpdateIsReportedWithItsLaunchReason() {
        startServer()
        // A stored user and stored versions of 0.9 make this start, at app version 1.0, an update
        // rather than a first install.
        val user = User().apply {
            userId = UUID.randomUUID()
            registrationState = RegistrationState.ANONYMOUS
            appVersion = "0.9"
            osVersion = "15"
            pushToken = "push-token-hash"
            sdkVersion = EngageUtil.getSdkVersion()
        }
        prefs.saveUser(user)
        prefs.putStringAsync("appVersion", "0.9")
        prefs.putStringAsync("trackedAppVersion", "0.9")

        startApp { service.installs.isNotEmpty() }

        val update = service.installs.single()
        assertEquals("Update", update["installType"].asString)
        assertEquals("1.0", update["appVersion"].asString)
        // The update report asks the server to check for a pending smart link.
        assertTrue(update["checkPendingSmartLink"].asBoolean)
    }

    @Test
    fun reportRefusedForItsTokenIsSentWithANewOneAndNotKeptForRetry() {
        startServer()
        // A token that this service never issued: it answers 401.
        holdToken()

        startApp { prefs.getStringOrNull("trackedAppVersion") != null }

        assertEquals("Install", service.installs.single()["installType"].asString)
        // After the 401 the SDK authenticates again and resends, and the refused report is not
        // stored for a retry.
        assertNull(prefs.getStringOrNull("appInstallRequest"))
    }

    @Test
    fun failedReportIsKeptAndSentOnTheNextStart() {
        // Binding port 0 and closing the socket yields a port with nothing listening, so every
        // request fails to connect.
        val downPort = ServerSocket(0).use { it.localPort }
        EngageUtil.setProxyUrl("https://127.0.0.1:$downPort")
        holdToken()

        // The failed report is stored with retryCount 1.
        startApp { storedInstallRetries() == 1 }
        // The server comes up on that same port, so the URL the SDK already holds now reaches it.
        startServer(downPort)
        // The service that comes up knows no token from before: as after its token ran out, the SDK authenticates first.
        prefs.removeKey("authToken")
        startApp { service.installs.isNotEmpty() }

        // The resent report carries the retry count it was stored with.
        assertEquals(1, service.installs.single()["retryCount"].asInt)
        assertNull(prefs.getStringOrNull("appInstallRequest"))
    }

    @Test
    fun failedReportIsRetriedAtMostFiveTimes() {
        val downPort = ServerSocket(0).use { it.localPort }
        EngageUtil.setProxyUrl("https://127.0.0.1:$downPort")
        holdToken()

        // Each failing start raises the stored retryCount by one, from 1 to 5.
        for (retries in 1..5) {
            startApp { storedInstallRetries() == retries }
        }
        // Cleared so that the sixth start's condition tells when that start has finished its work.
        prefs.removeKey("processedPendingSmartLink")
        startApp { prefs.getBoolean("processedPendingSmartLink", false) }

        // After the sixth failing start the report is no longer stored.
        assertNull(prefs.getStringOrNull("appInstallRequest"))
    }

    /**
     * The Android host's job scheduler, which also keeps the work enqueued for job services (the
     * host's own drops it), so that the test can run it as the system would.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    class RecordingJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
        @Implementation
        override fun enqueue(job: JobInfo, item: JobWorkItem): Int {
            // The component and intent are recorded before delegating, so runEnqueuedJobs can
            // later build the matching service.
            work.add(job.service to item.intent)
            return super.enqueue(job, item)
        }

        companion object {
            /**
             * Shared by every instance of the shadow and cleared in setUp. It is a concurrent
             * queue, so enqueue and the test thread's poll need no locking.
             */
            val work = ConcurrentLinkedQueue<Pair<ComponentName, Intent>>()
        }
    }
}
