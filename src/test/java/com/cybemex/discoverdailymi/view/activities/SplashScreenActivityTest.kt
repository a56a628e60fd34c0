/*
 * Checks the splash screen's two outcomes. On a normal device the sign-in button opens the
 * full-screen web activity at the landing url and passes on the page named by the launch deep
 * link. On a device whose build tags include test-keys, the button is hidden, a toast is shown,
 * the app's user data is cleared and the screen finishes.
 */
package com.cybemex.discoverdailymi.view.activities

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import com.cybemex.discoverdailymi.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest {

    @Test
    fun signInOpensTheLandingPageWithTheDeepLink() {
        // Only the page parameter reaches the started intent, as the "DeepLink" extra.
        val launch = Intent(Intent.ACTION_VIEW, Uri.parse("discoverdaily://openddaily?page=news&from=mail"))
        val activity = Robolectric.buildActivity(SplashScreenActivity::class.java, launch).setup().get()

        activity.findViewById<Button>(R.id.buttonSignIn).performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FullScreenWebActivity::class.java.name, started.component?.className)
        assertEquals("news", started.getStringExtra("DeepLink"))
        assertEquals("https://app.example/web/landing-page", started.getStringExtra("URL"))
    }

    @Test
    fun rootedDeviceGetsNoSignIn() {
        // Adding test-keys to the build tags makes the screen treat the device as rooted.
        ShadowBuild.setTags("release-keys,test-keys")

        val activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()

        assertEquals(View.GONE, activity.findViewById<Button>(R.id.buttonSignIn).visibility)
        assertEquals(activity.getString(R.string.rooted), ShadowToast.getTextOfLatestToast())
        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The shadow records that clearApplicationUserData was called.
        assertTrue(shadowOf(activityManager).isApplicationUserDataCleared)
        assertTrue(activity.isFinishing)
    }
}
