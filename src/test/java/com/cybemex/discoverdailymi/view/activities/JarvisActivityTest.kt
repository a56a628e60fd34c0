/*
 * Checks the main screen: the page its WebView loads for the user's channel, the drawer and bottom
 * menus, settings, channel switching, sign-out, and signing in again when the session expires.
 * Each test starts the screen through startJarvisActivity after the @Before step has stored the
 * channel "care" and the synced push flag. Every navigation first loads about:blank.
 * pageAfterBlank reports that load as finished through the client and returns the url loaded next,
 * so every navigation check goes through it. Drawer rows are read from the laid-out RecyclerView
 * and bottom items from the navigation's menu, while dialogs and fragments are looked up in the
 * fragment manager after idling the main looper.
 */
package com.cybemex.discoverdailymi.view.activities

import android.app.Activity
import android.content.ComponentName
import android.graphics.Color
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.cybemex.discoverdailymi.JarvisApplication
import com.cybemex.discoverdailymi.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.shape.MaterialShapeDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import unnamed.AppUtils
import unnamed.CommonDialogFragment
import unnamed.SettingsFragment

/**
 * Starts the main screen. The system hands an activity the orientation its manifest entry asks for;
 * Robolectric does not, so it is handed over here (the screen's observers depend on it).
 */
fun startJarvisActivity(intent: Intent = Intent(), state: Bundle? = null): ActivityController<JarvisActivity> {
    // The orientation is read from the manifest through the package manager and set on the
    // activity before setup, so it is in place when the activity is created.
    val controller = Robolectric.buildActivity(JarvisActivity::class.java, intent)
    val activity = controller.get()
    activity.requestedOrientation =
        activity.packageManager.getActivityInfo(ComponentName(activity, JarvisActivity::class.java), 0).screenOrientation
    // When a Bundle is given, setup receives it, so the activity is created as if it were restored
    // from that state.
    return if (state == null) controller.setup() else controller.setup(state)
}

@RunWith(RobolectricTestRunner::class)
class JarvisActivityTest {

    /**
     * Assigned by open. recreate and newIntent act on this controller.
     */
    private lateinit var controller: ActivityController<JarvisActivity>
    /**
     * A getter, so after controller.recreate() it returns the new activity instance rather than
     * the old one.
     */
    private val activity get() = controller.get()

    @Before
    fun signedIn() {
        // What sign-in leaves: the user's channel, and the push setting already synced.
        AppUtils.appComponent.setUserDefaultChannel("care")
        AppUtils.appComponent.setUserNotifiedOnPush(true)
    }

    private fun open(intent: Intent = Intent()): JarvisActivity {
        controller = startJarvisActivity(intent)
        return activity
    }

    /**
     * Looked up anew on each use, so it always comes from the current activity.
     */
    private val webView get() = activity.findViewById<WebView>(R.id.webView)

    /** Lets the blank page finish, as the WebView would, and returns the url loaded after it. */
    private fun pageAfterBlank(): String {
        // Fails unless the last load was the blank page, so each call must follow a fresh
        // navigation.
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        // Finishing the blank page is what makes the screen load the real target url.
        shadowOf(webView).webViewClient.onPageFinished(webView, "about:blank")
        return shadowOf(webView).lastLoadedUrl
    }

    private fun drawerRows(): List<TextView> {
        val list = activity.findViewById<RecyclerView>(R.id.hamburger_recyclerview)
        // A RecyclerView creates its child rows only after measure and layout. The 480 by 2000
        // size leaves room for the rows these tests check, so childCount covers them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 2000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.menu_content) }
    }

    /**
     * first throws NoSuchElementException when no row has exactly this title.
     */
    private fun drawerRow(title: String) = drawerRows().first { it.text.toString() == title }

    private fun bottomTitles(): List<String> {
        val menu = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu
        return (0 until menu.size()).map { menu.getItem(it).title.toString() }
    }

    private fun selectBottom(title: String) {
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        val menu = navigation.menu
        // Setting selectedItemId runs the navigation's selection handling as a tap would. first
        // throws if no item has this title.
        navigation.selectedItemId = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }.itemId
    }

    /**
     * True only while the container R.id.fragmentid holds a SettingsFragment.
     */
    private fun settingsShown() = activity.supportFragmentManager.findFragmentById(R.id.fragmentid) is SettingsFragment

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun openingLoadsTheLandingPageOfTheChannelAndBuildsBothMenus() {
        open()

        // The landing url ends with the channel stored in @Before.
        assertEquals("https://portal.example/web/landing-page/care", pageAfterBlank())
        // A group row ends in "+" while collapsed and in "-" once expanded.
        assertEquals(listOf("Sales +", "Channel home", "Settings"), drawerRows().map { it.text.toString() })
        assertEquals("Care", activity.findViewById<TextView>(R.id.header).text.toString())
        assertEquals(listOf("Home", "News", "Settings"), bottomTitles())
        val menu = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu
        assertTrue((0 until menu.size()).all { menu.getItem(it).icon != null })
        // The toolbar shows the app's name once (app_bar_text); the bottom bar's labels stand out from the bar.
        assertEquals(0, activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_SHOW_TITLE)
        val bottomBar = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // If the background has no fill color, black is used for the contrast check.
        val barColor = (bottomBar.background as MaterialShapeDrawable).fillColor?.defaultColor ?: Color.BLACK
        // The label color must reach a contrast ratio of at least 4.5 against the bar color.
        assertTrue(ColorUtils.calculateContrast(bottomBar.itemTextColor!!.defaultColor, barColor) >= 4.5)
    }

    @Test
    fun drawerAndBottomItemsLoadTheirPagesOrShowSettings() {
        open()
        pageAfterBlank()

        // Each click or selection loads about:blank first, so pageAfterBlank follows every
        // navigation.
        drawerRow("Channel home").performClick()
        assertEquals("https://portal.example/web/care", pageAfterBlank())
        selectBottom("Home")
        assertEquals("https://portal.example/web/landing-page/care", pageAfterBlank())
        selectBottom("News")
        assertEquals("https://portal.example/web/news", pageAfterBlank())

        // Settings is shown as a fragment with the WebView set to INVISIBLE. Back removes the
        // fragment and makes the WebView visible again.
        drawerRow("Settings").performClick()
        idle()
        assertTrue(settingsShown())
        assertEquals(View.INVISIBLE, webView.visibility)
        activity.onBackPressed()
        assertFalse(settingsShown())
        assertEquals(View.VISIBLE, webView.visibility)

        // The toolbar's settings icon reaches the same fragment as the drawer row.
        activity.findViewById<View>(R.id.nav_settings_icon).performClick()
        idle()
        assertTrue(settingsShown())
        activity.onBackPressed()
        assertFalse(settingsShown())
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun drawerGroupsExpandToTheirPagesAndCollapse() {
        open()
        pageAfterBlank()

        // Expanding inserts the group's children right after it and flips its sign to "-".
        drawerRow("Sales +").performClick()
        assertEquals(listOf("Sales -", "Today", "This week", "Channel home", "Settings"), drawerRows().map { it.text.toString() })
        drawerRow("Today").performClick()
        assertEquals("https://portal.example/web/care/sales-today", pageAfterBlank())

        drawerRow("Sales -").performClick()
        assertEquals(listOf("Sales +", "Channel home", "Settings"), drawerRows().map { it.text.toString() })
    }

    @Test
    fun titleReloadsTheLandingPageAndDeepLinksOpenTheirPages() {
        // A deep link in the launch intent chooses the first page instead of the landing page.
        open(Intent(Intent.ACTION_VIEW, Uri.parse("discoverdaily://openddaily?page=weekly-brief")))
        assertEquals("https://portal.example/web/weekly-brief", pageAfterBlank())

        // Tapping the title returns to the channel's landing page.
        activity.findViewById<View>(R.id.app_bar_text).performClick()
        assertEquals("https://portal.example/web/landing-page/care", pageAfterBlank())

        // A "DeepLink" extra on a later intent selects the page just as the page parameter of a
        // view uri does.
        controller.newIntent(Intent().putExtra("DeepLink", "news"))
        assertEquals("https://portal.example/web/news", pageAfterBlank())
    }

    @Test
    fun changeChannelSwitchesTheDrawerToTheOtherChannel() {
        open()
        val changeChannel = activity.findViewById<TextView>(R.id.nav_menu_change_channel)
        assertEquals("Switch to Retail", changeChannel.text.toString())
        // Checked before the click, so the later assertion shows that the switch itself clears the
        // WebView history.
        assertFalse(shadowOf(webView).wasClearHistoryCalled())

        changeChannel.performClick()

        // The stored channel changes from care to retail, and the header and drawer are rebuilt
        // for retail.
        assertEquals("retail", AppUtils.appComponent.getUserDefaultChannel())
        assertTrue(shadowOf(webView).wasClearHistoryCalled())
        assertEquals("Retail", activity.findViewById<TextView>(R.id.header).text.toString())
        assertEquals(listOf("Store news", "Settings"), drawerRows().map { it.text.toString() })

        // The label follows the new channel, so the user can switch back.
        assertEquals("Switch to Care", changeChannel.text.toString())
        changeChannel.performClick()
        assertEquals("care", AppUtils.appComponent.getUserDefaultChannel())
        assertEquals("Switch to Retail", changeChannel.text.toString())
    }

    /**
     * Opens the dialog through the sign-out button and checks its title. The dialog's tag is the
     * sign_out string.
     */
    private fun signOutDialog(): CommonDialogFragment {
        activity.findViewById<View>(R.id.buttonSignOut).performClick()
        // The dialog fragment is added through the main looper, so it exists only after idling.
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag(activity.getString(R.string.sign_out)) as CommonDialogFragment
        assertEquals(activity.getString(R.string.confirm_sign_out), dialog.requireView().findViewById<TextView>(R.id.dialogTitle).text.toString())
        return dialog
    }

    @Test
    fun signOutDialogRecreatedWithTheScreenCloses() {
        open()
        signOutDialog()

        // A dialog fragment would normally come back with a recreated screen; this test requires
        // it to be gone.
        controller.recreate()
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag(activity.getString(R.string.sign_out)))
    }

    @Test
    fun signOutClearsTheUserAndOpensTheLogoutPage() {
        // An Engage user is stored first, so sign-out has one to clear.
        AppUtils.appComponent.setEngageUser("6f1c2a3e-8d4b-4c1e-9a7f-2b3c4d5e6f70")
        open()

        signOutDialog().requireView().findViewById<View>(R.id.okButton).performClick()

        val preferences = JarvisApplication.getInstance().getSharedPreferences()
        // Sign-out removes these preference keys rather than only blanking them.
        assertFalse(preferences.contains("default_channel"))
        assertFalse(preferences.contains("engage_user"))
        // The Engage SDK's own record that the app asked it to log the user out (no server runs here).
        assertTrue(ShadowLog.getLogsForTag("ENGAGE-Main").any { it.msg == "Application calling logout" })
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FullScreenWebActivity::class.java.name, started.component?.className)
        // The logout page opens in the full-screen web activity while this screen finishes.
        assertEquals("https://portal.example/web/logout", started.getStringExtra("URL"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancelledSignOutLeavesEverythingAsItWas() {
        open()

        signOutDialog().requireView().findViewById<View>(R.id.cancelButton).performClick()
        idle()

        assertEquals("care", AppUtils.appComponent.getUserDefaultChannel())
        // Null means no activity was started at all.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
        assertNull(activity.supportFragmentManager.findFragmentByTag(activity.getString(R.string.sign_out)))
    }

    @Test
    fun expiredSessionSignsInAgainForAResult() {
        open()
        pageAfterBlank()
        val ssoRedirect = "https://login.example/SSO/login?TARGET=https%3A%2F%2Fportal.example%2Fweb%2Flanding-page"

        // A resource load at the SSO login url starts FullScreenWebActivity for a result, with the
        // "LOGIN" action and request code 3456.
        shadowOf(webView).webViewClient.onLoadResource(webView, ssoRedirect)
        var signIn = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FullScreenWebActivity::class.java.name, signIn.intent.component?.className)
        assertEquals("LOGIN", signIn.intent.action)
        assertEquals(3456, signIn.requestCode)
        // RESULT_OK reloads the current page once and keeps the screen open.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null)
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).webViewClient.onLoadResource(webView, ssoRedirect)
        signIn = shadowOf(activity).nextStartedActivityForResult
        // A cancelled sign-in finishes the main screen.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null)
        assertTrue(activity.isFinishing)
    }
}
