/*
 * Drives the SDK end to end under Robolectric: each test builds a push payload, hands it to
 * EngageMessageReceiver as a MESSAGING_EVENT, then checks two outputs, the notifications the
 * NotificationManager holds (shown()) and the events the server's EngageEventService recorded
 * (received()). setUp must run before any push, because it starts the server, points the SDK at
 * it, clears the SDK's static singletons and stores the device id that every payload repeats. Most
 * tests save a registered user straight into preferences first. The SDK works on its own threads
 * and the main looper, so every check polls through waitFor or idleFor.
 */
package com.cybemex.discoverdailymi.engage

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Looper
import com.cybemex.engage.NotificationEventJobIntentService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import standin.EngageEventService
import standin.StandInServer
import unnamed.ChannelDefaults
import unnamed.EngageApp
import unnamed.EngagePreferences
import unnamed.EngageUtil
import unnamed.Logger
import unnamed.NotificationAction
import unnamed.NotificationSinkImpl
import unnamed.RegisterResponseListener
import unnamed.RegisterTask
import unnamed.RegistrationEvent
import unnamed.RegistrationImpl
import unnamed.RegistrationRequest
import unnamed.RegistrationState
import unnamed.RequestQueueHolder
import unnamed.User
import java.util.Date
import java.util.UUID
import java.util.concurrent.CountDownLatch

/** Engage pushes: EngageMessageReceiver -> EngageApp.handleSdkPayload -> NotificationHandlerImpl, receipts to the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RunningJobScheduler::class])
class EngagePushTest {
    /**
     * The one Robolectric application; the SDK calls and the notification manager below all use
     * it.
     */
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * shown() reads activeNotifications from this manager, and the channels created on it are the
     * ones the SDK finds when it checks a push's channelId.
     */
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Assigned by startService(); the retry test calls it a second time, so received() always
     * reads from whichever server was started last.
     */
    private lateinit var server: StandInServer
    private lateinit var service: EngageEventService

    /**
     * The certificate is trusted before the first server starts, and preferences are rebuilt only
     * after the old request queue is stopped, so nothing from the previous test writes into this
     * one.
     */
    @Before
    fun setUp() {
        StandInServer.trustItsCertificate()
        startService()
        // The SDK keeps its state in statics: start each test as a fresh install of this application.
        RequestQueueHolder.instance?.requestQueue?.stop()
        RequestQueueHolder.instance = null
        EngagePreferences.instance = null
        // These authentication counters are reset with the singletons because the retry test
        // drives an authentication against a restarted server, and any count or in-progress flag
        // left behind would otherwise carry into the next test.
        EngageApp.authRetryCount = 0
        EngageApp.authInProgress = false
        // After the null above, this builds fresh preferences; the device id stored here is the
        // DEVICE that common() puts into every push.
        val prefs = EngagePreferences.getInstance(context)
        prefs.putStringAsync("deviceInstanceId", DEVICE)
        // Enabled at high importance so pushes from foreground(), which names "news", can be
        // shown; the channel tests set this against a missing channel and a "muted" one.
        notificationManager.createNotificationChannel(NotificationChannel("news", "News", NotificationManager.IMPORTANCE_HIGH))
    }

    @After
    fun tearDown() {
        // Stops the server of the last startService() call, which in the retry test is the second
        // one.
        server.stop()
    }

    @Test
    fun foregroundPushIsShownWithItsButtonsAndReportedDelivered() {
        registerUser()

        push(foreground("tx-1"))

        waitFor("the notification") { shown().size == 1 }
        val notification = shown().single()
        assertEquals("Storm warning", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Roads are closed", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Titles come from the payload's buttons array, in its order.
        assertEquals(listOf("Read", "Later"), notification.actions.map { it.title.toString() })
        // A non-zero resource id shows that the SDK set some small icon.
        assertNotEquals(0, notification.smallIcon.resId)
        waitFor("the Delivered receipt") { received("Delivered", "tx-1") != null }
        assertEquals(USER.toString(), received("Delivered", "tx-1")!!.getString("userId"))

        // DEBUG is switched on only for this push, so its log line reaches ShadowLog, and is then
        // put back so the other tests keep their setting.
        val debug = Logger.DEBUG
        Logger.DEBUG = true
        // A push without engageSDKPayload and the rest of common(): it is logged, but no
        // notification or event follows it.
        push(mapOf("transactionId" to "tx-2", "userId" to USER.toString()))
        Logger.DEBUG = debug

        assertTrue(ShadowLog.getLogsForTag(EngageMessageReceiver.TAG_ENG_FCMRECEIVER).any { "tx-2" in it.msg })
        // Nothing arrives to wait for, so a fixed pause gives the SDK time to act on tx-2 before
        // the assertions check that it did nothing.
        idleFor(300)
        assertEquals(1, shown().size)
        assertEquals(null, service.events.firstOrNull { it.optString("transactionId") == "tx-2" })

        // A push that names no minimum app or SDK version suits every version.
        push(foreground("tx-3") { remove("minimumApplicationVersion"); remove("minimumSdkVersion") })
        // Two, because tx-1 is still showing.
        waitFor("the notification without minimum versions") { shown().size == 2 }
    }

    @Test
    fun duplicateAndOtherUsersPushesAreReportedAndNotShown() {
        registerUser()
        push(foreground("tx-11"))
        waitFor("the notification") { shown().size == 1 }

        // Same transactionId as the notification already shown.
        push(foreground("tx-11"))
        // Kotlin's map plus lets the later pair win, so this payload is common() with its userId
        // replaced by another user's.
        push(foreground("tx-12") + ("userId" to "5a0e9f7b-2c3d-4e5f-8a9b-0c1d2e3f4a5b"))

        waitFor("the Duplicate event") { received("Duplicate", "tx-11") != null }
        waitFor("the User_Mismatch event") { received("User_Mismatch", "tx-12") != null }
        // Checked only after both events have arrived, so neither push can still be on its way to
        // the screen.
        assertEquals(1, shown().size)
    }

    @Test
    fun pushForNoRegisteredUserIsShownOnceTheUserRegisters() {
        // No registerUser() here, so no user is stored and the push can only be held.
        push(foreground("tx-3"))

        waitFor("the pending push") { EngagePreferences.getInstance(context).pendingUnregisteredNotification != null }
        assertTrue(shown().isEmpty())

        answerRegistration()

        waitFor("the notification") { shown().size == 1 }
        assertEquals("Storm warning", shown().single().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        waitFor("the Delivered receipt") { received("Delivered", "tx-3") != null }

        // The user dismisses it; a later registration (a token refresh re-registers) neither shows it nor reports it again.
        shown().single().deleteIntent.send()
        waitFor("the Deleted event") { received("Deleted", "tx-3") != null }
        answerRegistration()
        idleFor(300)
        assertTrue(shown().isEmpty())
        // Exactly one Delivered for tx-3: the second registration did not report it again.
        assertEquals(1, service.events.count { it.optString("event") == "Delivered" && it.optString("transactionId") == "tx-3" })
    }

    /** The service's answer to the user's registration. */
    private fun answerRegistration() {
        // Task and request carry the same USER and event, then the listener is fed the JSON a
        // server would answer, with a status name and a userId that UUID.fromString accepts; no
        // network request is made.
        val registration = RegistrationImpl(context)
        val task = RegisterTask(registration, USER, null, context, RegistrationEvent.NEW_REGISTRATION, RegistrationState.AUTHENTICATED)
        val request = RegistrationRequest(context, USER, "fcm-token", RegistrationEvent.NEW_REGISTRATION, RegistrationState.AUTHENTICATED)
        RegisterResponseListener(task, request).onResponse(JSONObject().put("status", "SUCCESS").put("userId", USER.toString()))
    }

    @Test
    fun pushOnAMissingChannelIsShownOnDefaultAndOnATurnedOffChannelIsRefused() {
        registerUser()
        // IMPORTANCE_NONE makes this channel one the user has turned off.
        notificationManager.createNotificationChannel(NotificationChannel("muted", "Muted", NotificationManager.IMPORTANCE_NONE))

        // With channelId removed, the push is shown on the "Default" channel and reported as
        // Channel_Incompatible.
        push(foreground("tx-14") { remove("channelId") })

        waitFor("the notification") { shown().size == 1 }
        assertEquals("Default", shown().single().channelId)
        waitFor("the Channel_Incompatible event") { received("Channel_Incompatible", "tx-14") != null }

        push(foreground("tx-15") { put("channelId", "muted") })

        waitFor("the Channel_Disabled event") { received("Channel_Disabled", "tx-15") != null }
        // Still one notification: tx-15 was refused, not shown.
        assertEquals(1, shown().size)
    }

    @Test
    fun pushInItsDoNotDisturbWindowIsHeldAndShownWhenTheWindowEnds() {
        registerUser()
        // The window runs from one minute before now to one minute after, so the push arrives
        // inside it; both ends use ChannelDefaults.DATE_FORMAT, as sentDate in common() does.
        val now = System.currentTimeMillis()
        push(foreground("tx-16") {
            put("dndTime", JSONObject().put("start", ChannelDefaults.DATE_FORMAT.format(Date(now - 60_000)))
                .put("end", ChannelDefaults.DATE_FORMAT.format(Date(now + 60_000))))
        })

        waitFor("the DND_Pending event") { received("DND_Pending", "tx-16") != null }
        assertTrue(shown().isEmpty())

        // The window ends: its alarm broadcasts the held push, which the push client hands to the app's service.
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // Fires whichever alarm is due next, which here is the one set for the held push.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        // Runs the broadcast that the alarm sent, and then runStartedServices() runs the service
        // it started.
        shadowOf(Looper.getMainLooper()).idle()
        runStartedServices()

        waitFor("the notification") { shown().size == 1 }
        assertEquals("Storm warning", shown().single().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        waitFor("the DND_Displayed event") { received("DND_Displayed", "tx-16") != null }
    }

    @Test
    fun tappingAButtonSendsItsEventAndDismissingSendsDeleted() {
        registerUser()
        push(foreground("tx-4"))
        waitFor("the notification") { shown().size == 1 }

        // actions[0] is "Read", whose button sets dismiss, so the notification is expected to go
        // away.
        shown().single().actions[0].actionIntent.send()

        waitFor("the button's event") { received("Read", "tx-4") != null }
        assertTrue(shown().isEmpty())
        // Robolectric records every broadcast the app sent; one of them must carry the tapped
        // button's NotificationAction.
        val actions = shadowOf(context).broadcastIntents.filter { it.action == "com.cybemex.engage.notification.action" }
        assertTrue(actions.any { it.getParcelableExtra<NotificationAction>("notificationAction")?.eventName == "Read" })

        push(foreground("tx-5"))
        // One again, because tx-4 was dismissed.
        waitFor("the second notification") { shown().size == 1 }

        shown().single().deleteIntent.send()

        waitFor("the Deleted event") { received("Deleted", "tx-5") != null }
        assertTrue(shown().isEmpty())
    }

    @Test
    fun backgroundPushesRecallAndLogOut() {
        registerUser()
        push(foreground("tx-6"))
        waitFor("the notification") { shown().size == 1 }

        // The recall's data names tx-6, the notification that is showing.
        push(background("tx-7", "recall", JSONObject().put("transactionId", "tx-6")))

        waitFor("the recall") { shown().isEmpty() }
        waitFor("the Recalled event") { received("Recalled", "tx-6") != null }

        push(foreground("tx-8"))
        waitFor("the next notification") { shown().size == 1 }

        // A logout carries no data, so background() leaves out the data key.
        push(background("tx-9", "logout", null))

        waitFor("the logout") { shown().isEmpty() }
        waitFor("the Logout_Cleared event") { received("Logout_Cleared", "tx-8") != null }
        assertTrue(EngagePreferences.getInstance(context).getUser(USER).notifications.isEmpty())
    }

    @Test
    fun failedReceiptsAreKeptAndResentByTheRetryJob() {
        registerUser()
        // A token the SDK got before the service stopped: the restarted service does not know it (401),
        // and the SDK authenticates anew.
        EngagePreferences.getInstance(context).putStringAsync("authToken", JSONObject().put("success", true).put("tokenType", "Bearer")
            .put("token", "token-1").put("expirationDate", ChannelDefaults.DATE_FORMAT.format(Date(System.currentTimeMillis() + 3_600_000))).toString())
        // With the server down, the Delivered receipt for tx-10 cannot be sent.
        server.stop()

        push(foreground("tx-10"))
        // The push is handled on AsyncTask's serial executor, and ends by running the retry job itself.
        val pushHandled = CountDownLatch(1)
        // The serial executor runs its tasks one at a time in order, so this countdown happens
        // only after the push's task has finished.
        AsyncTask.execute { pushHandled.countDown() }
        pushHandled.await()

        // A non-empty queue means the failed receipt was stored.
        waitFor("the failed receipt to be kept") { NotificationSinkImpl.loadQueue(context).isNotEmpty() }
        // A new server and proxy URL, reached through the new URL; the receipts kept in the queue
        // are resent to it.
        startService()

        NotificationEventJobIntentService.enqueueRetry(context)

        waitFor("the resent receipt") { received("Delivered", "tx-10") != null }
        // The resend emptied the kept queue.
        assertTrue(NotificationSinkImpl.loadQueue(context).isEmpty())
    }

    private fun startService() {
        server = StandInServer.start()
        service = EngageEventService.of(server)
        // Every request the SDK makes goes to this server's HTTPS URL.
        EngageUtil.setProxyUrl(server.httpsUrl)
    }

    private fun registerUser() {
        // Writes the registered user straight into preferences, with the versions and hashed push
        // token the SDK itself would compute, so no network registration is needed.
        EngagePreferences.getInstance(context).saveUser(User().apply {
            userId = USER
            registrationState = RegistrationState.AUTHENTICATED
            appVersion = EngageUtil.getAppVersion(context)
            osVersion = EngageUtil.getOsVersion()
            sdkVersion = EngageUtil.getSdkVersion()
            pushToken = EngageUtil.hashSha512("fcm-token")
            pushEnabled = true
        })
    }

    /** Delivers a push as the push service does: a MESSAGING_EVENT to the app's messaging service. */
    private fun push(data: Map<String, String>) {
        // setPackage keeps the intent within this app.
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        intent.putExtra("from", "sender-1")
        // Robolectric runs create and then onStartCommand on this thread, so the push has been
        // handed to the SDK when this returns.
        Robolectric.buildService(EngageMessageReceiver::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * edit runs on the content JSON before it is turned into a string; for example,
     * foreground("tx-14") { remove("channelId") } sends content with no channel.
     */
    private fun foreground(transactionId: String, edit: JSONObject.() -> Unit = {}): Map<String, String> = common(transactionId) + mapOf(
        "source" to "FOREGROUND",
        "type" to "campaign",
        "content" to JSONObject()
            .put("title", "Storm warning")
            .put("text", "Roads are closed")
            .put("templateId", "template-$transactionId")
            .put("channelId", "news")
            .put("minimumApplicationVersion", "1.0")
            .put("minimumSdkVersion", "1.0")
            .put("buttons", JSONArray()
                .put(JSONObject().put("label", "Read").put("action", "foreground").put("dismiss", true))
                .put(JSONObject().put("label", "Later").put("action", "dismiss")))
            .apply(edit)
            .toString(),
    )

    /** Runs the services the app started, as Android does: each one the manifest names for its intent. */
    private fun runStartedServices() {
        // Drains every service start the app recorded, resolving each intent through the manifest
        // to its class, until none is left.
        while (true) {
            val intent = shadowOf(context).nextStartedService ?: return
            val name = context.packageManager.resolveService(intent, 0)!!.serviceInfo.name
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().startCommand(0, 1)
        }
    }

    /**
     * The data key is present only when data is given.
     */
    private fun background(transactionId: String, type: String, data: JSONObject?): Map<String, String> =
        common(transactionId) + mapOf("source" to "BACKGROUND", "type" to type) +
            (if (data != null) mapOf("data" to data.toString()) else emptyMap())

    /**
     * Fields every SDK push carries; sentDate is the current time in the SDK's date format.
     */
    private fun common(transactionId: String) = mapOf(
        "engageSDKPayload" to "true",
        "transactionId" to transactionId,
        "userId" to USER.toString(),
        "deviceInstanceId" to DEVICE,
        "registrationState" to "AUTHENTICATED",
        "clientId" to "discoverdaily",
        "sentDate" to ChannelDefaults.DATE_FORMAT.format(Date()),
    )

    private fun shown(): List<Notification> = notificationManager.activeNotifications.map { it.notification }

    /**
     * First recorded event matching both the event name and the transactionId, or null.
     */
    private fun received(event: String, transactionId: String): JSONObject? =
        service.events.firstOrNull { it.optString("event") == event && it.optString("transactionId") == transactionId }

    /** Lets the SDK's threads and the main looper (Volley answers, broadcasts) run until [done]. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // Fails after 15 s with what was being waited for.
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            // Runs what is queued on the main looper, then sleeps 20 ms to let the SDK's
            // background threads progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Waits a fixed time while running the looper; used where the check is that something did not
     * happen.
     */
    private fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private companion object {
        /**
         * The registered user id, used in payloads, in the saved user and in the registration
         * answer.
         */
        val USER: UUID = UUID.fromString("6f1c2b0e-4a7d-4c1e-9b55-0d6c2f8a9e31")
        const val DEVICE = "0b9d8c7e-1f2a-4b3c-8d4e-5f6a7b8c9d0e"
    }
}
