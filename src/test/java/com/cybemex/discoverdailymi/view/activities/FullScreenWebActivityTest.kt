/*
 * Drives the full-screen web activity under Robolectric and checks what it loads, stores and
 * starts. Tests build the activity through start or signIn. They read the shadow WebView's last
 * loaded url and the next started activity, and inspect the app-wide store reached through
 * AppUtils.appComponent. Page calls go through page, which calls the registered "Android" JsBridge
 * on a thread named JavaBridge and then idles the main looper, so work the bridge posted back has
 * run before any assertion. Several tests depend on the order of their own steps, because the
 * first-launch and readiness flags set by one step decide what the next start does.
 */
package com.cybemex.discoverdailymi.view.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.cybemex.discoverdailymi.JarvisApplication
import com.cybemex.discoverdailymi.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import unnamed.AppUtils
import unnamed.JsBridge
import unnamed.OptInDialogFragment
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FullScreenWebActivityTest {
    private val landing = "https://portal.example/web/landing-page"
    private val tutorial = "https://portal.example/web/launch-tutorial"
    /**
     * A getter, so each use reads AppUtils.appComponent as it is at that moment rather than when
     * the test class was built.
     */
    private val store get() = AppUtils.appComponent

    /**
     * setup() takes the activity through create, start and resume, so the url load or the
     * hand-over to the main screen has already happened when the controller comes back.
     */
    private fun start(intent: Intent = Intent()): ActivityController<FullScreenWebActivity> =
        Robolectric.buildActivity(FullScreenWebActivity::class.java, intent).setup()

    /**
     * Puts the landing url in the "URL" extra. The action is null for a plain start, or "LOGIN"
     * when a test needs the sign-in started for a result.
     */
    private fun signIn(action: String? = null) =
        start(Intent(action).putExtra("URL", landing)).get()

    private fun webView(activity: Activity) = shadowOf(activity.findViewById<WebView>(R.id.webView))

    /** Calls the page's "Android" object as a WebView does: on its JavaBridge thread. */
    private fun <T> page(activity: Activity, call: JsBridge.() -> T): T {
        // This is the object registered under the name "Android", the one the page itself would
        // call, so tests reach it directly without running any script.
        val bridge = webView(activity).getJavascriptInterface("Android") as JsBridge
        var result: Result<T>? = null
        // join waits for the worker thread. runCatching carries any exception back, so getOrThrow
        // rethrows it on the test thread instead of losing it on the worker.
        Thread({ result = runCatching { bridge.call() } }, "JavaBridge").apply { start(); join() }
        // Anything the bridge posted to the main looper, such as adding the opt-in dialog or
        // starting an activity, runs here before the caller asserts.
        idle()
        // result is always assigned before join returns, so the non-null assertion holds.
        return result!!.getOrThrow()
    }

    /**
     * Only "type" varies between calls. The map supplies the channel "sales" and the "3" that the
     * login test later finds in weekAtAGlance.
     */
    private fun account(type: String) =
        """{"returnCode":"0","type":"$type","responseData":{"response":{"map":""" +
            """{"title":"Hi","notification":"ON","channel":"sales","wag":"3"}}}}"""

    /**
     * Runs every task queued on the paused main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Pops the next started intent from the shadow, so repeated calls return successive starts and
     * null once none remain.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity

    /**
     * Null when no fragment tagged "OptIn" has been added.
     */
    private fun optIn(activity: FullScreenWebActivity) =
        activity.supportFragmentManager.findFragmentByTag("OptIn") as OptInDialogFragment?

    @Test
    fun startLoadsTheUrlThenTheTutorialOnceThenTheMainScreen() {
        // A start that carries the landing url loads that url and leaves the first-time flag set.
        assertEquals(landing, webView(signIn()).lastLoadedUrl)
        assertTrue(store.isFirstTime)

        // A plain start while first-time is set loads the tutorial and clears the flag. A third
        // plain start then loads nothing, starts JarvisActivity and finishes itself.
        assertEquals(tutorial, webView(start().get()).lastLoadedUrl)
        assertFalse(store.isFirstTime)

        val later = start().get()
        assertNull(webView(later).lastLoadedUrl)
        assertEquals(JarvisActivity::class.java.name, started(later).component?.className)
        assertTrue(later.isFinishing)
    }

    @Test
    fun anUnknownHostIsNotLoadedAndTheTutorialActionAlwaysLoadsTheTutorial() {
        // With first launch already done, a url on another host is not loaded, and the activity
        // goes to the main screen instead.
        store.setFirstTimeLaunch(false)
        val foreign = start(Intent().putExtra("URL", "https://elsewhere.example/web/landing-page")).get()
        assertNull(webView(foreign).lastLoadedUrl)
        assertEquals(JarvisActivity::class.java.name, started(foreign).component?.className)

        // The "tutorial" action loads the tutorial even though the first-time flag is now false.
        assertEquals(tutorial, webView(start(Intent("tutorial")).get()).lastLoadedUrl)
    }

    @Test
    fun loginOnTheLandingPageStoresTheUserAndOpensTheOptIn() {
        // Readiness is set first so that login shows the opt-in dialog;
        // optInGoesOnAtOnceWhenTheAppIsNotReady covers the case where it is not set.
        JarvisApplication.getInstance().isReady = true
        val activity = signIn()
        // The token asserted below comes from this session cookie on the landing url.
        CookieManager.getInstance().setCookie(landing, "SMSESSION=abc123")

        page(activity) { login(account("external")) }

        assertEquals("abc123", store.getSessionToken())
        assertEquals("sales", store.getUserDefaultChannel())
        assertEquals("3", store.weekAtAGlance)
        // In these tests an "external" account gives user category 2 and an "internal" one gives
        // 1.
        assertEquals(2, JarvisApplication.getInstance().userCategory)
        // No selection was stored before this login, and the one stored afterwards has
        // notifications enabled.
        assertTrue(store.userPushSelection!!.contains("\"enabled\":true"))
        assertNotNull(optIn(activity))
    }

    @Test
    fun loginForASessionRedirectReturnsOk() {
        // With the "LOGIN" action, login sets RESULT_OK and finishes instead of showing the
        // opt-in.
        val activity = signIn("LOGIN")

        page(activity) { login(account("internal")) }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        assertEquals(1, JarvisApplication.getInstance().userCategory)
    }

    @Test
    fun loginKeepsTheStoredPushSettingsAndIsIgnoredOffTheLandingPage() {
        // A selection stored before login keeps its disabled notification; login does not
        // overwrite it.
        store.setUserSelection("""{"setting":{"notification":{"enabled":false}}}""")
        val activity = signIn()
        page(activity) { login(account("internal")) }
        assertTrue(store.userPushSelection!!.contains("\"enabled\":false"))

        // Setting first-time makes the plain start load the tutorial, so this login happens off
        // the landing page and is ignored. The category therefore stays at 1 from the internal
        // login above.
        store.setFirstTimeLaunch(true)
        val tutorialPage = start().get()
        page(tutorialPage) { login(account("external")) }
        assertEquals(1, JarvisApplication.getInstance().userCategory)
    }

    @Test
    fun optInShowsItsTextAndAcceptGoesOnToTheTutorialOrTheMainScreen() {
        JarvisApplication.getInstance().isReady = true
        val first = signIn()
        page(first) { login(account("internal")) }
        val view = optIn(first)!!.requireView()
        // The dialog text depends on the account type: the internal text here, the external text
        // for the second login.
        assertEquals(first.getString(R.string.optin_description_internal), view.findViewById<TextView>(R.id.optin_text).text)

        // Accepting on first launch loads the tutorial in the same activity and clears the ready
        // flag, which is why readiness is set again before the second sign-in.
        view.findViewById<Button>(R.id.button_optin_accept).performClick()
        idle()
        assertEquals(tutorial, webView(first).lastLoadedUrl)
        assertFalse(JarvisApplication.getInstance().isReady)

        JarvisApplication.getInstance().isReady = true
        val later = signIn()
        page(later) { login(account("external")) }
        val laterView = optIn(later)!!.requireView()
        assertEquals(later.getString(R.string.optin_description_external), laterView.findViewById<TextView>(R.id.optin_text).text)
        laterView.findViewById<Button>(R.id.button_optin_accept).performClick()
        // The second time round, accept opens JarvisActivity rather than the tutorial.
        assertEquals(JarvisActivity::class.java.name, started(later).component?.className)
    }

    @Test
    fun optInGoesOnAtOnceWhenTheAppIsNotReady() {
        // With the app not ready and first launch already done, login skips the dialog and goes
        // straight to the main screen.
        store.setFirstTimeLaunch(false)
        val activity = signIn()

        page(activity) { login(account("internal")) }

        assertEquals(JarvisActivity::class.java.name, started(activity).component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pushSelectionIsStoredSyncedAndReturnedToThePage() {
        // Parts of this selection land in separate store fields: time zone, default channel, and
        // the whole selection with its notification id.
        val selection = """{"timeZone":"pacific","defaultChannel":"sales","notification":{"id":7,"enabled":false}}"""
        val activity = signIn()

        page(activity) { updatePushSelection(selection) }

        assertTrue(store.userPushSelection!!.contains("\"id\":7"))
        assertEquals("pacific", store.timeZone)
        assertEquals("sales", store.getUserDefaultChannel())
        // The synced flag is set by the update even though the selection itself has
        // "enabled":false.
        assertEquals(true, store.isUserNotifiedOnPush())
        // The bridge hands the stored selection and time zone back to the page through
        // tabletResponse and timeZoneData.
        assertTrue(page(activity) { tabletResponse() }!!.contains("\"id\":7"))
        assertEquals("pacific", page(activity) { timeZoneData() })
    }

    @Test
    fun exitOpensTheMainScreenAndAnExternalUrlAChooser() {
        val activity = signIn()

        // An external url is not loaded in place. It is wrapped in a chooser whose EXTRA_INTENT
        // points at that url.
        page(activity) { externalURLHandler("https://news.example/story") }
        val chooser = started(activity)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val target = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.parse("https://news.example/story"), target.data)

        page(activity) { exit() }
        val main = started(activity)
        assertEquals(JarvisActivity::class.java.name, main.component?.className)
        // The flags are compared for equality, so any extra flag on the intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, main.flags)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun ssoRedirectMarksReadyAndTheSsoLogoutLeadsToTheSplash() {
        val activity = signIn()
        // The client is called directly, with a hand-built request, as the WebView would call it
        // on a redirect.
        val client = webView(activity).webViewClient
        val web = activity.findViewById<WebView>(R.id.webView)

        // A redirect to the SSO login url sets the ready flag.
        client.shouldOverrideUrlLoading(web, request("https://login.example/SSO/login?TARGET=https%3A%2F%2Fportal.example%2Fweb%2Flanding-page"))
        assertTrue(JarvisApplication.getInstance().isReady)

        CookieManager.getInstance().setCookie(landing, "SMSESSION=abc123")
        client.onPageFinished(web, "https://login.example/sso_logout.jsp")
        // Finishing the logout page does not close the activity at once. Only after two seconds of
        // looper time is the landing cookie gone, the splash screen started and the activity
        // finishing.
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(CookieManager.getInstance().getCookie(landing))
        assertEquals(SplashScreenActivity::class.java.name, started(activity).component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aDeepLinkIntentLoadsItsPage() {
        val controller = start(Intent().putExtra("URL", landing))

        // A deep link delivered through onNewIntent to a running activity loads the page named by
        // its page parameter, "news", on the app.example host.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("discoverdaily://openddaily?page=news&from=mail")))

        assertEquals("https://app.example/web/news", webView(controller.get()).lastLoadedUrl)
    }

    /**
     * A main-frame GET redirect with no gesture and no headers, which is all
     * shouldOverrideUrlLoading is given here.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
