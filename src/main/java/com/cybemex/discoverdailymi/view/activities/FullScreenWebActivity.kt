/*
 * Hosts a single full-screen WebView that shows the app's web pages and links them to native
 * screens. onCreate creates the PushSettingsViewModel, then setupWebView attaches the chrome
 * client, the user agent, the "Android" JavaScript bridge and a WebViewClient. After that,
 * initView picks what to show first: an app-host URL extra, a tablet deep link, the tablet landing
 * page, the tutorial, or a handoff to JarvisActivity. Bridge callbacks drive login
 * (handleAuthResult), push selection and exit. On tablets the activity stays open and re-enters
 * tablet mode instead of handing over to JarvisActivity.
 */
package com.cybemex.discoverdailymi.view.activities

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.cybemex.discoverdailymi.JarvisApplication
import com.cybemex.discoverdailymi.R
import com.cybemex.discoverdailymi.data.response.BaseResponse
import unnamed.AppUtils
import unnamed.ChromeClientBridge
import unnamed.JsBridge
import unnamed.JsCallback
import unnamed.Logger
import unnamed.OptInDialogFragment
import unnamed.PushSettingsViewModel
import unnamed.SettingsViewModel

class FullScreenWebActivity : BaseActivity() {
    /**
     * Assigned in onCreate before the WebView is configured, and read through null-safe access
     * everywhere.
     */
    private var viewModel: PushSettingsViewModel? = null
    private fun observeViewModel() {
        // Holding the PushSettingsViewModel as a SettingsViewModel means the observers only use
        // the base type's LiveData.
        var settingsViewModel: SettingsViewModel? = viewModel
        // Tablet init runs again on a new intent or a page exit; the first run's observers stay.
        if (settingsViewModel?.getRegisterResponse()?.hasObservers() == true) return
        settingsViewModel?.getPushSettingsResponse()
            ?.observe(this, object : Observer<String> {
                override fun onChanged(pushSettingsJson: String?) {
                    // A null or blank push-settings string is ignored, and only a non-blank one
                    // triggers onPushSettingsReceived.
                    if (!pushSettingsJson.isNullOrBlank()) {
                        settingsViewModel = viewModel
                        settingsViewModel?.onPushSettingsReceived()
                    }
                }
            })
        settingsViewModel?.getRegisterResponse()
            ?.observe(this, object : Observer<BaseResponse?> {
                override fun onChanged(registerResponse: BaseResponse?) {
                    // The response is asserted non-null, and nothing happens unless its data
                    // string is non-blank.
                    if (!registerResponse!!.data.isNullOrBlank()) {
                        // A data value of 901 reloads the landing page and 1002 resets the stored
                        // session token, while any other value is ignored.
                        if (registerResponse.data.equals("901")) {
                            findViewById<WebView>(R.id.webView)
                                .loadUrl(AppUtils.landingPageUrl)
                        } else if (registerResponse.data.equals("1002")) {
                            AppUtils.appComponent
                                .setSessionToken("")
                        }
                    }
                }
            })
    }

    /**
     * Can run several times (from initView, navigateToMainPage or onNewIntent), and each run
     * reloads the landing page.
     */
    fun initTabletMode() {
        Logger.debug("FullScreenWebActivity", "initTablet")
        findViewById<WebView>(R.id.webView)
            .loadUrl(AppUtils.landingPageUrl)
        observeViewModel()
    }

    private fun initView() {
        if (intent != null && intent.getStringExtra("URL") != null && !intent.getStringExtra("URL")
                .isNullOrBlank() && isAppUrl(intent.getStringExtra("URL"))
        ) findViewById<WebView>(R.id.webView)
            .loadUrl(getIntent().getStringExtra("URL"))
        else {
            // A deep link is honoured here only on tablets, and on phones it falls through to the
            // chain below.
            val deepLinkInfo: String? = AppUtils.parseDeepLinkPageType(intent)
            Logger.debug(
                "UtilityClass", "initView deepLinkInfo " + deepLinkInfo,
            )
            if ((!deepLinkInfo.isNullOrBlank() && AppUtils.isTabletDevice(this))
            ) findViewById<WebView>(R.id.webView)
                .loadUrl("https://app.example/web/$deepLinkInfo") else {
                // Each step returns once it has loaded something, so openJarvisActivity runs only
                // on a phone that is not due for the tutorial.
                if (initTabletIfNeeded()) return
                if (loadTutorial()) return
                openJarvisActivity()
            }
        }
    }

    private fun isAppUrl(url: String?): Boolean {
        if (url == null) return false
        val uri = Uri.parse(url)
        val host = uri.host ?: return false
        val scheme = uri.scheme ?: return false
        return listOf<String?>("https://app.example/web/", AppUtils.landingPageUrl, AppUtils.tutorialUrl)
            .any {
                // A null known URL, such as an unset landing or tutorial URL, never matches.
                if (it == null) {
                    false
                } else {
                    val known = Uri.parse(it)
                    scheme.equals(known.scheme, ignoreCase = true) &&
                        host.equals(known.host, ignoreCase = true)
                }
            }
    }

    /**
     * Returns true when it has taken over in tablet mode, so callers can stop their own fallback.
     */
    fun initTabletIfNeeded(): Boolean {
        if (AppUtils.isTabletDevice(this)) {
            initTabletMode()
            return true
        }
        return false
    }

    private fun loadTutorial(): Boolean {
        Logger.debug("FullScreenWebActivity", "loadTutorial")
        // A null action compares false. The action check is case-sensitive, so only exactly
        // "tutorial" forces the tutorial.
        if (AppUtils.appComponent.isFirstTime || intent.action.equals(
                "tutorial",
                ignoreCase = false,
            )
        ) {
            findViewById<WebView>(R.id.webView)
                .loadUrl(AppUtils.tutorialUrl)
            // Cleared after loading, so later launches show the tutorial only when the action asks
            // for it.
            AppUtils.appComponent.setFirstTimeLaunch(false)
            return true
        }
        return false
    }

    /**
     * Must run before initView loads a URL, so that the bridge, client and JavaScript setting
     * apply to the first page.
     */
    fun setupWebView() {
        findViewById<WebView>(R.id.webView).webChromeClient = ChromeClientBridge(this)
        appendJarvisUserAgent(findViewById<WebView>(R.id.webView))
        // Page scripts reach these callbacks through the global name "Android".
        findViewById<WebView>(R.id.webView).addJavascriptInterface(
            JsBridge(
                this, object : JsCallback {

                    override fun onSettingsPage() {

                    }

                    override fun getTabletResponse(): String? {

                        // Stays null when there is no view model, and the page then receives null.
                        var rtn: String? = null
                        var registerPushSettings: PushSettingsViewModel? = viewModel
                        if (registerPushSettings != null) {
                            rtn = registerPushSettings.getUserSettingJson()
                        }
                        Logger.debug("FullScreenWebActivity", "tabletResponse " + rtn)
                        return rtn
                    }

                    override fun onExit() {

                        navigateToMainPage()
                    }

                    override fun onPushSelection(updateNotification: String?) {

                        Logger.debug(
                            "FullScreenWebActivity",
                            "updateNotification " + updateNotification
                        )
                        // The page's selection goes to the view model first, then syncPushSetting
                        // runs.
                        viewModel?.registerPushNotification(
                            updateNotification
                        )
                        syncPushSetting()
                    }

                    override fun onExternalUrl(url: String) {

                        // Opens the link outside this WebView through a chooser titled with the
                        // select_browser string.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(
                            Intent.createChooser(
                                intent,
                                this@FullScreenWebActivity.resources.getString(R.string.select_browser)
                            )
                        )
                    }

                    override fun onLogin(response: String?) {

                        // Posted to the UI thread because the WebView's current URL is read
                        // inside.
                        runOnUiThread(object : Runnable {
                            override fun run() {

                                // A login is accepted only while a landing-page URL is showing and
                                // the intent has no true "legal" extra, and otherwise the response
                                // is dropped.
                                if (findViewById<WebView>(
                                        R.id.webView
                                    ) != null && findViewById<WebView>(
                                        R.id.webView
                                    ).url?.contains("landing-page") == true && intent.getBooleanExtra(
                                        "legal",
                                        false
                                    ) != true
                                ) {
                                    storeSessionFromCookie(findViewById<WebView>(R.id.webView)?.url)
                                    handleAuthResult(response)
                                }
                            }
                        })
                    }

                },
            ), "Android"
        )
        findViewById<WebView>(R.id.webView).settings.setSupportMultipleWindows(true)
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onLoadResource(view: WebView?, url: String?) {
                Logger.debug("FullScreenWebActivity", "onLoadResource: " + url)
                super.onLoadResource(view, url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Logger.debug("FullScreenWebActivity", "onPageFinished: " + url)
                super.onPageFinished(view, url)

                // A LOGOUT page returns here, before the progress bar is hidden and before the
                // session is read from cookies.
                if (url != null && url.contains("https://app.example/web/LOGOUT")) {
                    return
                }

                if (url != null && url.contains("https://login.example/sso_logout.jsp")) {
                    // After the SSO logout page this waits 2000 ms, then clears all cookies,
                    // relaunches the splash screen and finishes. The lines below still run right
                    // away.
                    Handler().postDelayed(object : Runnable {
                        override fun run() {

                            CookieManager.getInstance().removeAllCookies(null)

                            launchSplashScreen()
                            finish()
                        }
                    }, 2000)
                }
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                if (view != null) {
                    view.scrollTo(0, 0)
                }
                // Runs after every finished page except LOGOUT, so the stored session follows each
                // navigation.
                storeSessionFromCookie(view?.url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Logger.debug("FullScreenWebActivity", "onPageStarted: " + url)
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                Logger.debug("FullScreenWebActivity", "shouldOverrideUrlLoading")
                // Returns false for every URL, so the WebView loads it itself. An SSO redirect
                // only sets the application's ready flag, unless the action is LOGIN.
                if (AppUtils.isSsoRedirect(request?.url?.toString())) {
                    if (intent.action != "LOGIN") {
                        JarvisApplication.instance.setReady(true)
                    }
                }
                return false
            }
        }
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true

    }

    fun navigateToMainPage() {
        if (!AppUtils.isTabletDevice(this)) {
            // Read from the activity's intent before the local intent below shadows that name.
            val deepLinkPageType = intent.getStringExtra("DeepLink")
            Logger.debug("FullScreenWebActivity", "navigateToMainPage: " + deepLinkPageType)

            val intent = Intent(this, JarvisActivity::class.java).apply {
                // Starting in a cleared new task leaves JarvisActivity as the only screen, and
                // this activity finishes.
                flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                putExtra("DeepLink", deepLinkPageType)
            }

            startActivity(intent)
            finish()
        } else {
            // Tablets never leave for JarvisActivity and reload the landing page instead.
            initTabletIfNeeded()
        }
    }

    private fun showOptInDialog() {

        // Closing the dialog continues the same tail as initView: the tutorial if it is due,
        // otherwise JarvisActivity.
        val optInDialog = OptInDialogFragment(true, object : OptInDialogFragment.DismissListener {

            override fun onDismiss() {

                if (loadTutorial()) return
                openJarvisActivity()
            }

        })
        optInDialog.show(supportFragmentManager, "OptIn")
    }

    override fun onBackPressed() {

        val optInDialog = supportFragmentManager.findFragmentByTag("OptIn") as? OptInDialogFragment
        // Back while the opt-in dialog is visible closes both the dialog and this activity.
        if (optInDialog != null && optInDialog.isVisible) {
            optInDialog.dismiss()
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onProgress(newProgress: Int) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_web)
        // Created before setupWebView, because the bridge callbacks and observers read it.
        viewModel = ViewModelProviders.of(this).get(PushSettingsViewModel::class.java)
        setupWebView()
        initView()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Here a deep link loads on any device, unlike initView, which honours it only on tablets.
        val strDeepLink = AppUtils.parseDeepLinkPageType(intent)
        if (!strDeepLink.isNullOrBlank()) {
            Logger.debug("FullScreenWebActivity", "DeepLink : $strDeepLink")
            findViewById<WebView>(R.id.webView)
                .loadUrl("https://app.example/web/${strDeepLink}")
        } else {
            // setIntent is not called, so initView still reads the intent that first launched the
            // activity.
            initView()
        }
    }

    fun handleAuthResult(response: String?) {
        try {
            Logger.debug("FullScreenWebActivity", response)

            if (response != null) {
                Logger.debug("FullScreenWebActivity", "viewModel != null " + (viewModel != null))
                viewModel?.registerFromJson(response)
                // A LOGIN caller gets RESULT_OK back and this activity closes. Every other flow
                // shows the opt-in dialog, and tablets also process notifications and sync push
                // settings.
                if (intent.action == "LOGIN") {

                    setResult(RESULT_OK)
                    finish()
                } else {
                    showOptInDialog()
                    if (AppUtils.isTabletDevice(this)) {

                        processNotification(viewModel)
                        syncPushSetting()
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception during registration or navigation is logged and swallowed.
            Logger.error("FullScreenWebActivity", e.message)
        }
    }
}
