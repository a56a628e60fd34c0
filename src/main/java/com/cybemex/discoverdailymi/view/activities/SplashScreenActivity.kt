/*
 * Shows the sign-in screen and blocks rooted devices. Phones pass the landing-page URL so
 * FullScreenWebActivity loads it directly, while tablets pass no URL and fall into tablet mode.
 * Both forward any deep link parsed from the launching intent.
 */
package com.cybemex.discoverdailymi.view.activities

import android.app.ActivityManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import com.cybemex.discoverdailymi.R
import unnamed.AppUtils
import unnamed.Logger

class SplashScreenActivity : BaseActivity(), View.OnClickListener {

    override fun onProgress(newProgress: Int) {}

    override fun onClick(view: View) {

        Logger.logMessage("Clicked login")
        val intent = Intent(this, FullScreenWebActivity::class.java)
        if (!AppUtils.isTabletDevice(this)) {
            // Without this extra, FullScreenWebActivity's initView skips to deep-link or tablet
            // handling.
            intent.putExtra("URL", "https://app.example/web/landing-page")
        }
        intent.putExtra("DeepLink", AppUtils.parseDeepLinkPageType(getIntent()))
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        findViewById<Button>(R.id.buttonSignIn).setOnClickListener(this)

        findViewById<Button>(R.id.buttonSignIn).visibility = View.VISIBLE

        // On a rooted device the button is hidden, a toast is shown, the app's data is wiped and
        // the screen closes.
        if (AppUtils.isDeviceRooted) {
            findViewById<Button>(R.id.buttonSignIn).visibility = View.GONE
            Toast.makeText(this, getString(R.string.rooted), Toast.LENGTH_LONG).show()
            Logger.debug("BaseActivity", "rooted")

            val am = (getSystemService(ACTIVITY_SERVICE) as ActivityManager)

            am.clearApplicationUserData() // note: it has a return value!

            finish()
        }
    }

}
