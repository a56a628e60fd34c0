/*
 * Shows in-app notifications from the SDK's InAppNotificationManager over the app's
 * SplashScreenActivity. Each test checks what appears on screen, what the manager keeps in
 * preferences and which action broadcasts it sends. setUp clears the manager, preference and
 * request-queue singletons and the server's shared state, starts a local HTTPS server and stores a
 * device id and a signed-in user id. Notifications come from inApp, either fed to
 * enqueueNotification directly or answered by the server to a poll or a registration. await idles
 * the main looper until shownOver finds a dialog window or banner, or until one is gone.
 */
package unnamed

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.cybemex.discoverdailymi.JarvisApplication
import com.cybemex.discoverdailymi.view.activities.SplashScreenActivity
import com.cybemex.engage.InAppBannerView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.EngageInAppService
import standin.StandInServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class InAppNotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Put in every payload and stored as the signed-in user in setUp.
     */
    private val userId = UUID.randomUUID()
    private val deviceInstanceId = UUID.randomUUID()
    private lateinit var server: StandInServer
    private var controller: ActivityController<SplashScreenActivity>? = null
    /**
     * Incremented once per payload, so sentDate values step by a second: the first is now, the
     * second now + 1000 ms, and so on.
     */
    private var sent = 0L

    @Before
    fun setUp() {
        EngagePreferences.instance = null
        InAppNotificationManager.instance = null
        // Dropped so this test's requests go through a queue built for the new server.
        RequestQueueHolder.instance = null
        EngageInAppService.clear()
        server = StandInServer.start()
        StandInServer.trustItsCertificate()
        EngageUtil.setProxyUrl(server.httpsUrl)
        val preferences = EngagePreferences.getInstance(app)
        preferences.putStringAsync("deviceInstanceId", deviceInstanceId.toString())
        preferences.putStringAsync("lastAuthenticatedUserId", userId.toString())
        // An hour ahead; the polling test reads this value minus now as the time until the next
        // poll, so the other tests start their activity with no poll due.
        preferences.saveLastPolledDate(System.currentTimeMillis() + 3_600_000)
    }

    @After
    fun tearDown() {
        // Runs only if showActivity was called; the safe calls skip the rest when the controller
        // is null.
        controller?.pause()?.stop()?.destroy()
        EngageHost.resetSdk()
        server.stop()
    }

    @Test
    fun eachDisplayTypeIsShownOverTheActivityCountedAndBroadcast() {
        val activity = showActivity()
        // Served by the server, so the full-screen image's imageUrl below resolves to a real PNG.
        EngageInAppService.images["picture.png"] = png()
        for (type in listOf("NATIVE_MODAL", "FULL_SCREEN_MESSAGE", "BANNER", "FULL_SCREEN_IMAGE")) {
            val notification = inApp(type, "t-$type").apply {
                // Each notification closes itself 5 s after it is shown.
                getJSONObject("inAppContent").put("duration", 5)
                if (type == "FULL_SCREEN_IMAGE") getJSONObject("inAppContent").put("imageUrl", "${server.httpsUrl}/inapp/images/picture.png")
            }
            InAppNotificationManager.getInstance().enqueueNotification(app, InAppNotification.parse(notification))

            val shown = await { shownOver(activity, type) }
            if (type == "FULL_SCREEN_IMAGE") {
                // The downloaded PNG is shown as a bitmap, and an image button is present in the
                // image view.
                assertTrue(views(shown).any { it is ImageView && it.drawable is BitmapDrawable })
                assertTrue(views(shown).any { it is ImageButton })
            } else {
                assertTrue(texts(shown).containsAll(listOf("Title t-$type", "Text t-$type")))
                // The banner is checked only for its "Later" label; the other types must show both
                // buttons.
                if (type == "BANNER") assertTrue("Later" in texts(shown)) else assertTrue(texts(shown).containsAll(listOf("Open", "Later")))
            }
            val stored = EngagePreferences.getInstance(app).getInAppNotifications().single { it.transactionId == "t-$type" }
            // Showing a notification raises its stored display count to 1.
            assertEquals(1, stored.content.data.getInt("displayCount"))
            assertEquals("Title t-$type", actions().last { it.transactionId == "t-$type" }.title)

            if (type != "FULL_SCREEN_IMAGE") {
                // Its duration runs out: it closes and reports the dismissal.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
                await { shownOver(activity, type) == null }
                assertEquals(ActionType.DISMISS, actions().last().type)
            }
        }
    }

    @Test
    fun aButtonRunsItsActionAndClosingLetsTheNextOneShow() {
        val activity = showActivity()
        val manager = InAppNotificationManager.getInstance()
        manager.enqueueNotification(app, InAppNotification.parse(inApp("FULL_SCREEN_MESSAGE", "t-1")))
        val first = await { shownOver(activity, "FULL_SCREEN_MESSAGE") }
        // Enqueued while the first notification is on screen, so it waits.
        manager.enqueueNotification(app, InAppNotification.parse(inApp("NATIVE_MODAL", "t-2")))

        // Clicking "Open" runs button1, whose foreground action carries data with page=news.
        views(first).filterIsInstance<Button>().single { it.text == "Open" }.performClick()

        val action = actions().last()
        assertEquals(ActionType.FOREGROUND, action.type)
        assertEquals("Open", action.eventName)
        assertEquals("news", action.data.getString("page"))
        await { shownOver(activity, "FULL_SCREEN_MESSAGE") == null }
        // The clicked notification is removed from storage; only the waiting one is left.
        assertEquals(listOf("t-2"), EngagePreferences.getInstance(app).getInAppNotifications().map { it.transactionId })
        // Pausing and resuming the activity lets the waiting notification show.
        controller!!.pause().resume()
        assertTrue("Title t-2" in texts(await { shownOver(activity, "NATIVE_MODAL") }))
    }

    @Test
    fun pollingQueuesWhatTheServiceAnswersAndAppliesItsSettings() {
        val preferences = EngagePreferences.getInstance(app)
        preferences.setPollingEnabled(true)
        // Four days ago, so a poll is due when the activity starts.
        preferences.saveLastPolledDate(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4))
        EngageInAppService.queue(deviceInstanceId.toString(), inApp("NATIVE_MODAL", "t-polled"))
        // 172800 s is two days; the test checks that this value is stored.
        EngageInAppService.pollingInterval = 172800
        // A 600 s delay, which should put the next poll about 600 s ahead.
        EngageInAppService.pollingDelay = 600

        val activity = showActivity()

        assertTrue("Title t-polled" in texts(await { shownOver(activity, "NATIVE_MODAL") }))
        val poll = EngageInAppService.polls.single()
        assertEquals(deviceInstanceId.toString(), poll.getString("deviceInstanceId"))
        // The locale is sent without a region part joined by a hyphen.
        assertFalse(poll.getString("locale").contains("-"))
        assertEquals(172800L, preferences.prefs.getLong("pollingInterval", 0))
        val nextPoll = preferences.lastPolledDate.time - System.currentTimeMillis()
        // 600 s less up to 10 s spent in the test: 590,000 to 600,000 ms.
        assertTrue(nextPoll in 590_000..600_000)
    }

    @Test
    fun aPollAnswerThatTurnsPollingOffStopsLaterPolls() {
        val preferences = EngagePreferences.getInstance(app)
        preferences.setPollingEnabled(true)
        preferences.saveLastPolledDate(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4))
        // The poll answer turns polling off.
        EngageInAppService.pollingEnabled = false
        showActivity()
        await { EngageInAppService.polls.size == 1 && !preferences.getBoolean("pollingEnabled", true) }

        // Makes a poll due again, so only the stored off setting can prevent one.
        preferences.saveLastPolledDate(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4))
        controller!!.pause().resume()
        // Gives any poll time to start before the final idle and count.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, EngageInAppService.polls.size)
    }

    @Test
    fun aNotificationQueuedForTheDeviceIsShownWhenItRegisters() {
        (app as JarvisApplication).repository.setEngageUser(userId.toString())
        EngageInAppService.queue(deviceInstanceId.toString(), inApp("NATIVE_MODAL", "t-registered"))
        val activity = showActivity()

        EngageRegistration.register()

        assertTrue("Title t-registered" in texts(await { shownOver(activity, "NATIVE_MODAL") }))
    }

    @Test
    fun anExpiredOrMalformedNotificationIsNotShownAndTheNextOneStillIs() {
        val activity = showActivity()
        val manager = InAppNotificationManager.getInstance()
        val expired = inApp("NATIVE_MODAL", "t-1").apply {
            // An expiration at the epoch, already past.
            getJSONObject("inAppContent").put("expiration", JSONObject().put("date", EngageUtil.formatDate(ChannelDefaults.DATE_FORMAT, Date(0))))
        }
        manager.enqueueNotification(app, InAppNotification.parse(expired))
        // Without its display type, nothing can show it.
        manager.enqueueNotification(app, InAppNotification.parse(inApp("NATIVE_MODAL", "t-3").apply { getJSONObject("inAppContent").remove("inAppNotificationType") }))
        // Neither notification may appear after the looper has run all it has queued.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shownOver(activity, "NATIVE_MODAL"))

        manager.enqueueNotification(app, InAppNotification.parse(inApp("NATIVE_MODAL", "t-2")))
        assertTrue("Title t-2" in texts(await { shownOver(activity, "NATIVE_MODAL") }))
    }

    @Test
    fun aDialogDueWhileItsActivityIsPausedShowsOnIt() {
        val activity = showActivity()
        InAppNotificationManager.getInstance().enqueueNotification(app, InAppNotification.parse(inApp("NATIVE_MODAL", "t-1").apply {
            // Due one second after enqueueing, while the activity will be paused.
            getJSONObject("inAppContent").put("delay", 1)
        }))
        controller!!.pause()
        // The delay passes while the activity is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        controller!!.resume()

        assertTrue("Title t-1" in texts(await { shownOver(activity, "NATIVE_MODAL") }))
    }

    @Test
    fun aDuplicateOrCollapsedNotificationReplacesTheQueuedOne() {
        // No user is signed in, so nothing is shown and the notifications stay queued.
        EngagePreferences.getInstance(app).removeKey("lastAuthenticatedUserId")
        val manager = InAppNotificationManager.getInstance()
        // Same transactionId and collapseKey as the next one; the second replaces the first in
        // storage.
        manager.enqueueNotification(app, InAppNotification.parse(inApp("BANNER", "t-1").put("collapseKey", "news")))
        manager.enqueueNotification(app, InAppNotification.parse(inApp("BANNER", "t-1").put("collapseKey", "news").apply {
            getJSONObject("inAppContent").put("title", "Updated")
        }))
        assertEquals(listOf("Updated"), EngagePreferences.getInstance(app).getInAppNotifications().map { it.content.title })

        // A different transactionId with the same collapseKey also replaces the queued
        // notification.
        manager.enqueueNotification(app, InAppNotification.parse(inApp("BANNER", "t-2").put("collapseKey", "news")))
        assertEquals(listOf("t-2"), EngagePreferences.getInstance(app).getInAppNotifications().map { it.transactionId })
    }

    private fun showActivity(): Activity {
        // setup() takes the activity through create, start and resume, so it is in the foreground.
        controller = Robolectric.buildActivity(SplashScreenActivity::class.java).setup()
        return controller!!.get()
    }

    /**
     * Each payload has button1 "Open" with a foreground action and data page=news, and button2
     * "Later" with a dismiss action.
     */
    private fun inApp(type: String, transactionId: String): JSONObject = JSONObject()
        .put("transactionId", transactionId)
        .put("userId", userId.toString())
        .put("sentDate", EngageUtil.formatDate(ChannelDefaults.DATE_FORMAT, Date(System.currentTimeMillis() + 1000 * sent++)))
        .put("inAppContent", JSONObject()
            .put("inAppNotificationType", type)
            .put("title", "Title $transactionId")
            .put("text", "Text $transactionId")
            .put("button1", JSONObject().put("label", "Open").put("action", "foreground").put("data", JSONObject().put("page", "news")))
            .put("button2", JSONObject().put("label", "Later").put("action", "dismiss")))

    /** The in-app notification shown over the activity: a window above it, or a banner in it. */
    private fun shownOver(activity: Activity, type: String): View? {
        // A banner is a view inside the activity's own window, so it is searched for there.
        if (type == "BANNER") return views(activity.window.decorView).firstOrNull { it is InAppBannerView && it.visibility == View.VISIBLE }
        // Any other type is taken to be the last root window that is shown and is not the
        // activity's own.
        return WindowManagerGlobal.getInstance().windowViews.lastOrNull { it != activity.window.decorView && it.isShown }
    }

    private fun actions(): List<NotificationAction> = shadowOf(app).broadcastIntents
        .filter { it.action == "com.cybemex.engage.notification.action" }
        .map { it.getParcelableExtra<NotificationAction>("notificationAction")!! }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun texts(view: View): List<String> =
        views(view).filter { it is TextView && it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() }

    /** Runs the main looper until [value] gives something other than null or false. */
    private fun <T : Any> await(value: () -> T?): T {
        // A 10 s budget for the whole wait.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val result = value()
            // false counts as not yet, so Boolean conditions work. Any other value is returned, so
            // callers get the view they waited for.
            if (result != null && result != false) return result
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun png(): ByteArray = ByteArrayOutputStream().also {
        // A 40 by 20 RGB image encoded as PNG; a new image's pixels are all zero, so it is black.
        ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()
}
