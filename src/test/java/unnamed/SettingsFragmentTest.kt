/*
 * Robolectric UI tests open the settings screen of JarvisActivity through its toolbar icon and
 * read the rows of its RecyclerView after laying it out by hand. They tap switches, click the link
 * spans in row titles, and check what AppUtils.appComponent stores, what the log shows of
 * requests, what PushSettingService.registrations ends up holding and which pages the WebViews
 * load. Work posted to the main looper runs only when idle() is called, so helpers idle after each
 * click and the service checks poll with a 10-second limit.
 */
package unnamed

import android.os.Bundle
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.cybemex.discoverdailymi.R
import com.cybemex.discoverdailymi.data.MenuItem
import com.cybemex.discoverdailymi.data.MenuItemModel
import com.cybemex.discoverdailymi.data.request.UserSettingRequest
import com.cybemex.discoverdailymi.view.activities.JarvisActivity
import com.cybemex.discoverdailymi.view.activities.startJarvisActivity
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.PushSettingService

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    /**
     * Set by openSettings or by a test that starts the activity itself; rows, row, dialog and the
     * WebView helper all read it, so they fail if called before.
     */
    private lateinit var activity: JarvisActivity

    @Before
    fun signedIn() {
        // The push-setting stand-in answers PushRegistrar's calls on the main thread, as on a device.
        PushServiceStandIn.server
        // The channel "care" matches the Care row being the checked default view, with Retail off,
        // in the first test.
        AppUtils.appComponent.setUserDefaultChannel("care")
        AppUtils.appComponent.setUserNotifiedOnPush(true)
    }

    /** Opens the main screen and its settings through the toolbar's settings icon. */
    private fun openSettings(): SettingsFragment {
        activity = startJarvisActivity().get()
        activity.findViewById<View>(R.id.nav_settings_icon).performClick()
        // Idling lets the fragment transaction started by the click commit, so the cast below
        // finds SettingsFragment; anything else in the container fails the cast.
        idle()
        return activity.supportFragmentManager.findFragmentById(R.id.fragmentid) as SettingsFragment
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun rows(): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.settings_recyclerview)
        // So that the list binds its children, it is measured and laid out at a fixed 480 by 5000
        // pixels; the tall height leaves room for all fifteen rows the first test expects, read in
        // display order.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun row(title: String) = rows().first { it.findViewById<TextView>(R.id.menu_content).text.toString() == title }

    private fun switchOf(title: String) = row(title).findViewById<SwitchCompat>(R.id.menu_switch)

    /** A tap: the switch reports only changes made while pressed. */
    private fun tap(title: String) {
        val switch = switchOf(title)
        // Pressed around the click so the switch's listener treats the toggle as the user's;
        // without it the change goes unreported.
        switch.isPressed = true
        switch.performClick()
        switch.isPressed = false
    }

    private fun clickLink(title: String) {
        // The title text must be Spanned with exactly one ClickableSpan, since single throws
        // otherwise; its onClick is called directly, and idling then runs the dialog or fragment
        // changes it posts.
        val text = row(title).findViewById<TextView>(R.id.menu_content)
        (text.text as Spanned).getSpans(0, text.length(), ClickableSpan::class.java).single().onClick(text)
        idle()
    }

    // What the app asks of Engage is read from what its client logs (ENGAGE-Registration, ENGAGE-Main); what the
    // push-setting service is sent, from the log of the request JSON or from its stand-in.

    private fun storedSelection() = Gson().fromJson(AppUtils.appComponent.userPushSelection, UserSettingRequest::class.java).setting!!

    private fun dialog() = activity.supportFragmentManager.findFragmentByTag("it") as OptinFragment?

    private val activityWebView get() = activity.findViewById<WebView>(R.id.webView)

    /**
     * Reports a finished blank page to the activity WebView's client and returns the URL loaded
     * after it, which the tests compare with the expected landing or help page.
     */
    private fun pageAfterBlank(): String {
        shadowOf(activityWebView).webViewClient.onPageFinished(activityWebView, "about:blank")
        return shadowOf(activityWebView).lastLoadedUrl
    }

    @Test
    fun settingsShowTheRowsOfTheContentWithTheStoredChoices() {
        AppUtils.appComponent.setUserSelection("""{"setting":{"notification":{"id":21,"enabled":true,"types":[]}}}""")

        openSettings()

        assertEquals("Settings", activity.findViewById<TextView>(R.id.settings_title).text.toString())
        // All fifteen titles come back as rows of one list, in this order.
        assertEquals(
            listOf("Default View", "Care", "Retail", "Notifications", "Push notifications", "Time Zone", "Eastern", "Pacific",
                "About", "Tutorial", "Privacy policy", "About us", "Legal", "Feedback", "Help"),
            rows().map { it.findViewById<TextView>(R.id.menu_content).text.toString() })
        assertTrue(switchOf("Care").isChecked)
        assertFalse(switchOf("Retail").isChecked)
        assertTrue(switchOf("Push notifications").isChecked)
    }

    @Test
    fun notificationsSwitchStoresTheChoiceAndRegistersOrDeregisters() {
        // With ENGAGE_USER stored through setEngageUser, switching off goes through
        // deregistration, whose logged request carries it as deviceId.
        AppUtils.appComponent.setEngageUser(ENGAGE_USER)
        openSettings()

        // The id 21 and the two types with their titles are not stored by this test, so the tap is
        // what fills them in.
        tap("Push notifications")
        var setting = storedSelection()
        assertTrue(setting.notification!!.isEnabled)
        assertEquals(21L, setting.notification!!.id)
        assertEquals(listOf(22L to "Daily brief", 23L to "Breaking news"), setting.notification!!.types.map { it.id to it.title })
        assertTrue(ShadowLog.getLogsForTag("ENGAGE-Registration").any { it.msg == "register" })

        tap("Push notifications")
        setting = storedSelection()
        assertFalse(setting.notification!!.isEnabled)
        assertTrue(setting.notification!!.types.isEmpty())
        assertTrue(ShadowLog.getLogsForTag("ENGAGE-Main").any { it.msg == "Application calling deregister" })
        val sent = ShadowLog.getLogsForTag("pushDeregister Json").map { it.msg }
        assertTrue(sent.toString(), sent.any { it.contains("\"deviceId\":\"$ENGAGE_USER\"") && it.contains("\"notification\":\"OFF\"") })
    }

    @Test
    fun notificationsSwitchLeavesThePushSettingServiceHoldingTheChoiceJustMade() {
        AppUtils.appComponent.setUserSelection("""{"setting":{"notification":{"id":21,"enabled":true,"types":[]}}}""")
        // The session token is set because the service rejects a registration with an empty one,
        // as PushRegistrarTest shows.
        AppUtils.appComponent.setSessionToken("session-1")
        openSettings()

        // Without an Engage user, OFF sends nothing; ON registers a new user, whose sync sends the choice just made.
        tap("Push notifications")
        tap("Push notifications")
        // The id of the user just registered, by which the service's entries are keyed; !! fails
        // the test if registration stored none.
        val engageUser = EngageRegistration.getEngageUserId()!!
        awaitService(engageUser, "ON")

        tap("Push notifications")
        awaitService(engageUser, "OFF")
        tap("Push notifications")
        awaitService(engageUser, "ON")
    }

    private fun awaitService(deviceId: String, notification: String) {
        // Polls the registrations for up to 10 seconds, idling the main looper each turn so
        // replies get delivered, then asserts so a timeout reports expected and actual values.
        val deadline = System.currentTimeMillis() + 10_000
        while (PushSettingService.registrations[deviceId]?.notification != notification && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(10)
        }
        assertEquals(notification, PushSettingService.registrations[deviceId]?.notification)
    }

    @Test
    fun timeZoneIsStoredAndSentAndDefaultViewChangesTheLandingPage() {
        AppUtils.appComponent.setEngageUser(ENGAGE_USER)
        openSettings()

        // The time-zone switches exclude each other: Pacific is stored lowercase, Eastern turns
        // off, and the logged register request carries ON with the new zone.
        tap("Pacific")
        assertEquals("pacific", AppUtils.appComponent.timeZone)
        assertTrue(switchOf("Pacific").isChecked)
        assertFalse(switchOf("Eastern").isChecked)
        val sent = ShadowLog.getLogsForTag("pushRegister Json").map { it.msg }
        assertTrue(sent.toString(), sent.any { it.contains("\"notification\":\"ON\"") && it.contains("\"timezone\":\"pacific\"") })

        tap("Retail")
        assertTrue(switchOf("Retail").isChecked)
        assertFalse(switchOf("Care").isChecked)
        // Back closes settings, and tapping the app bar text reloads the landing page, whose URL
        // now ends with the retail channel.
        activity.onBackPressed()
        activity.findViewById<View>(R.id.app_bar_text).performClick()
        assertEquals("https://portal.example/web/landing-page/retail", pageAfterBlank())

        // With no default view switched on, the landing page is the one without a channel.
        activity.findViewById<View>(R.id.nav_settings_icon).performClick()
        idle()
        tap("Retail")
        activity.onBackPressed()
        activity.findViewById<View>(R.id.app_bar_text).performClick()
        assertEquals("https://portal.example/web/landing-page", pageAfterBlank())
    }

    @Test
    fun settingsRestoredIntoANewProcessShowTheirRowsOnceTheContentIsLoaded() {
        val first = startJarvisActivity()
        activity = first.get()
        activity.findViewById<View>(R.id.nav_settings_icon).performClick()
        idle()
        val state = Bundle()
        // Saves the instance state while settings are shown, so the second activity is created
        // from it with SettingsFragment restored.
        first.saveInstanceState(state)

        activity = startJarvisActivity(state = state).get()
        // The rows show only after idling lets the content load, which is what the title and first
        // row confirm.
        idle()
        assertEquals("Settings", activity.findViewById<TextView>(R.id.settings_title).text.toString())
        assertEquals("Default View", rows().first().findViewById<TextView>(R.id.menu_content).text.toString())
    }

    @Test
    fun aRecycledRowTitleNoLongerReportsTheMarkerOfItsFormerRow() {
        openSettings()
        val shown = ArrayList<Long>()
        val listener = object : MenuListAdapter.MenuActionListener {
            override fun onItemClick(menuItem: MenuItemModel) {}
            override fun onSwitchChanged(menuItem: MenuItemModel, isChecked: Boolean) { shown.add(menuItem.id) }
            override fun onSubOptionSwitched(menuItem: MenuItemModel, isChecked: Boolean) {}
        }
        fun item(json: String) = MenuItemModel(Gson().fromJson(json, MenuItem::class.java))
        val holder = SwitchViewHolder(LayoutInflater.from(activity).inflate(R.layout.settings_item_switch, null))

        holder.bind(item("""{"id":11,"title":"Care","categoryType":"DefaultView"}""").apply { dependency.add(12L) }, listener)
        // The holder is bound first to a Care item with dependency 12, then rebound to Eastern
        // with none; clicking the title afterwards must report nothing, so no handler from the
        // first binding may remain.
        holder.bind(item("""{"id":31,"title":"Eastern","categoryType":"TimeZoneType"}"""), listener)
        holder.itemView.findViewById<TextView>(R.id.menu_content).performClick()
        assertTrue(shown.toString(), shown.isEmpty())
    }

    @Test
    fun rowsOpenTheirDialogsOrTheirPage() {
        openSettings()

        clickLink("Tutorial")
        val web = dialog()!!.requireView().findViewById<WebView>(R.id.webView)
        // The tutorial page loads in the dialog's own WebView, and the JsBridge registered on it
        // under "Android" closes the dialog through exit.
        assertEquals("https://portal.example/web/launch-tutorial", shadowOf(web).lastLoadedUrl)
        (shadowOf(web).getJavascriptInterface("Android") as JsBridge).exit()
        idle()
        assertNull(dialog())

        clickLink("Privacy policy")
        val privacy = dialog()!!.requireView().findViewById<WebView>(R.id.webView)
        assertEquals("https://portal.example/web/privacy-policy", shadowOf(privacy).lastLoadedUrl)
        dialog()!!.dismiss()
        idle()
        // A page that goes on loading after its dialog closed changes nothing.
        shadowOf(privacy).webViewClient.onPageStarted(privacy, AppUtils.landingPageUrl, null)
        shadowOf(privacy).webViewClient.onPageFinished(privacy, AppUtils.landingPageUrl)
        assertEquals("https://portal.example/web/privacy-policy", shadowOf(privacy).lastLoadedUrl)

        clickLink("About us")
        assertEquals("About us", dialog()!!.requireView().findViewById<TextView>(R.id.optin_title).text.toString())
        assertEquals("Discover Daily brings the news of your team and your channel.",
            dialog()!!.requireView().findViewById<TextView>(R.id.optin_text).text.toString())
        dialog()!!.dismiss()
        idle()

        clickLink("Legal")
        val legal = dialog()!!.requireView()
        // Legal shows the dialog with the app's optin_title string and a visible close icon, whose
        // click removes the dialog.
        assertEquals(activity.getString(R.string.optin_title), legal.findViewById<TextView>(R.id.optin_title).text.toString())
        assertEquals(View.VISIBLE, legal.findViewById<View>(R.id.modal_close_icon).visibility)
        legal.findViewById<View>(R.id.modal_close_icon).performClick()
        idle()
        assertNull(dialog())

        clickLink("Feedback")
        assertNull(dialog())
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentid) is SettingsFragment)

        clickLink("Help")
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.fragmentid))
        assertEquals("https://portal.example/web/help", pageAfterBlank())
    }

    companion object {
        /** An Engage user id as registration stores it. */
        private const val ENGAGE_USER = "6f1c2a3e-8d4b-4c1e-9a7f-2b3c4d5e6f70"
    }
}
