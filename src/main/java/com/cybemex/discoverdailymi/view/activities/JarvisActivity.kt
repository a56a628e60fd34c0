/*
 * Hosts one WebView and a fragment container and switches between them, with a navigation drawer
 * and a bottom navigation bar built from SettingsViewModel data. onCreate wires the views, and in
 * portrait it registers LiveData observers. When content arrives, contentObserver prepares the
 * view model's menus, rebuilds both menus and loads either the channel landing page or a
 * deep-linked page. Every page load goes through loadWebPage: the WebView is blanked first and the
 * queued urlToLoad is loaded when the blank page finishes. Menu taps from the bottom bar and the
 * drawer list are written to the selected-menu-item LiveData, and its observer decides between a
 * web page and the settings fragment.
 */
package com.cybemex.discoverdailymi.view.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.cybemex.discoverdailymi.JarvisApplication
import com.cybemex.discoverdailymi.R
import com.cybemex.discoverdailymi.data.ContentParser
import com.cybemex.discoverdailymi.data.MenuItemModel
import com.cybemex.discoverdailymi.data.PageMapModel
import com.cybemex.discoverdailymi.data.response.BaseResponse
import unnamed.AppUtils
import unnamed.ChromeClientBridge
import unnamed.CommonDialogFragment
import unnamed.EngageRegistration
import unnamed.DialogButtonListener
import unnamed.JsBridge
import unnamed.JsCallback
import unnamed.Logger
import unnamed.MenuAdapter
import unnamed.SettingsFragment
import unnamed.SettingsViewModel

/**
 * One onNavigationItemSelected override serves both BottomNavigationView and NavigationView,
 * because both listener interfaces declare the same signature. MenuAdapter's listener supplies
 * onItemClick and onItemExpandChanged for the drawer list.
 */
class JarvisActivity : BaseActivity(), BottomNavigationView.OnNavigationItemSelectedListener,
    NavigationView.OnNavigationItemSelectedListener, MenuAdapter.OnUserActionListener {

    /**
     * Stays null until buildHamburgerMenu runs with a non-null page map. Until then
     * updateSettingsMenu does nothing.
     */
    private var hamburgerAdapter: MenuAdapter? = null
    /**
     * Set to true once handleSessionRedirect accepts a URL, so later resources and navigations are
     * not checked again. It is cleared only when onActivityResult receives
     * SESSION_REDIRECT_REQUEST.
     */
    private var awaitingActivityResult: Boolean = false
    /**
     * Page queued behind the blank page. Null or blank means nothing is queued, and only then does
     * contentObserver choose a start page. The value is not cleared after it loads; only signOut
     * resets it.
     */
    private var urlToLoad: String? = null
    private lateinit var homeActivityViewModel: SettingsViewModel
    private var navHeaderView: View? = null
    /**
     * Each of these getters calls findViewById on every read, so nothing is cached and they are
     * valid only after setContentView.
     */
    private val drawer_layout get() = findViewById<DrawerLayout>(R.id.drawer_layout)
    private val nav_view get() = findViewById<NavigationView>(R.id.nav_view)
    private val toolbar get() = findViewById<Toolbar>(R.id.toolbar)
    private val bottom_navigation get() = findViewById<BottomNavigationView>(R.id.bottom_navigation)
    private val hamburger_recyclerview get() = findViewById<RecyclerView>(R.id.hamburger_recyclerview)
    private val nav_settings_icon get() = findViewById<View>(R.id.nav_settings_icon)
    private val app_bar_text get() = findViewById<View>(R.id.app_bar_text)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.logSelf("Oncreate called")
        setContentView(R.layout.activity_main_tree)
        // The view model must exist before setupToolbar and the observers, whose click handlers
        // and callbacks read it.
        homeActivityViewModel = ViewModelProviders.of(this).get(SettingsViewModel::class.java)
        setupWebView()
        setupAdditionalViews()
        setupToolbar()
        // Header view at index 0. buildHamburgerMenu, the channel-change observer and
        // updateChangeChannelItem look up the close icon, heading and change-channel entry inside
        // it.
        navHeaderView = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        setupDrawer()

        bottom_navigation.setOnNavigationItemSelectedListener(this)
        // Observers are registered only when the requested orientation is portrait. In any other
        // orientation contentObserver never runs, so neither menu is built and no start page is
        // loaded here.
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            observeViewModel()
        }

        setupSettings(homeActivityViewModel)
        // The explicit comparison with false means only a false result runs syncPushSetting.
        if (AppUtils.appComponent.isUserNotifiedOnPush() == false) {
            syncPushSetting()
        }
    }


    private fun setupAdditionalViews() {
    }

    private fun setupDrawer() {
        // The toggle links the toolbar's hamburger icon to the drawer. It is added as a drawer
        // listener so the icon animates while the drawer slides.
        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )

        val arrow: DrawerArrowDrawable = toggle.drawerArrowDrawable
        arrow.color = ContextCompat.getColor(this, R.color.mf_styleguide_black)
        drawer_layout.addDrawerListener(toggle)
        // syncState makes the icon match the drawer's current open or closed state.
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)

        // Let the drawer take the full screen width
        val displayMetrics = DisplayMetrics()
        // The drawer width is set to the full display width in pixels, so on a screen 1080 pixels
        // wide the navigation view becomes 1080 pixels wide.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val params = nav_view.layoutParams
        params.width = displayMetrics.widthPixels
        nav_view.layoutParams = params
    }

    /**
     * Runs each time contentObserver fires. It wires the header's close button and heading, the
     * sign-out confirmation and the change-channel entry, then creates a fresh MenuAdapter. It
     * reads getPageMap().value directly, so it depends on refreshPageMap having run first.
     */
    private fun buildHamburgerMenu() {
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        navHeaderView?.let {
            val closeButton = it.findViewById<ImageView>(R.id.nav_menu_close_icon)

            closeButton?.setOnClickListener {
                drawer_layout.closeDrawer(Gravity.START)
            }
        }

        hamburger_recyclerview.layoutManager = layoutManager

        navHeaderView?.let {
            val heading = it.findViewById<TextView>(R.id.header)
            heading?.let {
                // A null page map sets null text, which leaves the heading empty.
                val pageMapModel = homeActivityViewModel.getPageMap().value
                it.text = pageMapModel?.heading
            }
        }

            navHeaderView?.let {
                val closeButton = it.findViewById<ImageView>(R.id.nav_menu_close_icon)

                closeButton?.setOnClickListener {
                    drawer_layout.closeDrawer(Gravity.START)
                }
            }

            hamburger_recyclerview.layoutManager = layoutManager

            navHeaderView?.let {
                val heading = it.findViewById<TextView>(R.id.header)
                heading?.let {
                    val pageMapModel = homeActivityViewModel.getPageMap().value
                    it.text = pageMapModel?.heading
                }
            }

        // Tapping sign-out only opens a confirmation dialog. signOut runs only from the dialog's
        // OK callback; Cancel just clears the dialog's view cache.
        val buttonSignOutText = findViewById<TextView>(R.id.buttonSignOut)

        buttonSignOutText.setOnClickListener {
            val dialogButtonListener: DialogButtonListener = object : DialogButtonListener {
                override fun onOkClicked(
                    isCheckBoxChecked: Boolean,
                    baseModalDialogFragment: CommonDialogFragment
                ) {
                    signOut()
                }

                override fun onCancelClicked(
                    isCheckBoxChecked: Boolean,
                    baseModalDialogFragment: CommonDialogFragment
                ) {
                    baseModalDialogFragment.clearViewCache()

                }
            }
            val baseModalDialogFragment = CommonDialogFragment(
                dialogButtonListener,
                resources.getString(R.string.confirm_sign_out),
                resources.getString(R.string.confirm_sign_out_message),
                false,
                getString(R.string.cancel),
                getString(R.string.ok)
            )
            baseModalDialogFragment.show(
                supportFragmentManager,
                getString(R.string.sign_out)
            )
        }
        // Refreshes the change-channel entry in the header from the page map's button map.
        val pageMapModel = homeActivityViewModel.getPageMap().value
        updateChangeChannelItem(pageMapModel?.buttonMap)

        // Only items whose show flag is true are kept, in their original order. For flags true,
        // false, true the adapter gets the first and third items. The new adapter replaces
        // hamburgerAdapter, so later page-map updates go to it.
        homeActivityViewModel.getPageMap().value?.let {
            val filteredMenuItems = ArrayList<MenuItemModel>()

            for (s in it.settingsMenuItem) {
                if (s.show) {
                    filteredMenuItems.add(s)
                }
            }

            hamburgerAdapter = MenuAdapter(
                this,
                filteredMenuItems,
                this
            )

            hamburger_recyclerview.adapter = hamburgerAdapter
        }
    }

    /**
     * Setting null notifies the selection observer, whose handler returns at once on null. It also
     * leaves no earlier selection stored that could be replayed to an observer registered later.
     */
    override fun onResume() {
        super.onResume()
        homeActivityViewModel.getSelectedMenuItem().value = null
    }

    /**
     * Returns true without inflating any menu items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Logger.logSelf("onOptionsItemSelected ")
        return when (item.itemId) {
            // action_settings is consumed with no effect; every other item falls through to the
            // superclass.
            R.id.action_settings -> true
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Kept in a field so the same observer instance is registered. The three prepare and refresh
     * calls must come first, because buildHamburgerMenu and getBottomMenuItems read the results.
     */
    private val contentObserver: Observer<ContentParser> =
        Observer<ContentParser> { contentParser ->
            Logger.logDebug(LOG_TAG, "contentObserver START")
            homeActivityViewModel.prepareMenuItems()
            homeActivityViewModel.prepareButtonMap()
            homeActivityViewModel.refreshPageMap()

            // A start page is chosen only when nothing is queued yet, so a later content emission
            // does not replace a page that is already loading.
            if (urlToLoad.isNullOrBlank()) {
                val pageType = AppUtils.parseDeepLinkPageType(intent)
                Logger.logDebug(LOG_TAG, "contentObserver $pageType")
                if (pageType.isNullOrBlank()) {
                    // The channel segment is appended to BASE_DISCOVER_ENDPOINT with no separator
                    // in between.
                    loadWebPage("$BASE_DISCOVER_ENDPOINT${homeActivityViewModel.getChannelSegment()}")
                } else {
                    // The deep link is marked handled before loading. The page type is appended
                    // directly to BASE_DOMAIN, so a type of news gives BASE_DOMAIN followed by
                    // news.
                    homeActivityViewModel.markDeepLinkHandled()
                    loadWebPage("$BASE_DOMAIN$pageType")
                }
                Logger.logDebug(LOG_TAG, "contentObserver urlToLoad $urlToLoad")
            }
            buildHamburgerMenu()
            homeActivityViewModel.getBottomMenuItems().let {
                populateBottomNavigation(it)
            }
        }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The built-in title is hidden; the clickable app_bar_text view fills that place.
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        // The toolbar shows the app's name once, as app_bar_text.
        supportActionBar?.setDisplayShowTitleEnabled(false)

        nav_settings_icon.setOnClickListener {
            showHomeFragmentInternal()
        }
        // Tapping the title clears the menu selection and reloads the current channel's landing
        // page through the blank-page queue.
        app_bar_text.setOnClickListener {
            homeActivityViewModel.resetSelection()

            Logger.logDebug(LOG_TAG, "Header click")

            loadWebPage("$BASE_DISCOVER_ENDPOINT${homeActivityViewModel.getChannelSegment()}")

        }
    }

    /**
     * Clears the selection, closes the drawer, hides the WebView and shows the fragment container.
     * SettingsFragment is added only when the container holds no fragment, so repeated taps do not
     * stack copies. onBackPressed looks for the back stack entry named home.
     */
    private fun showHomeFragmentInternal() {
        homeActivityViewModel.resetSelection()
        drawer_layout.closeDrawer(Gravity.START)
        setWebViewVisible(false)
        val findFragmentById = supportFragmentManager.findFragmentById(R.id.fragmentid)

        if (findFragmentById == null) {
            val newFragment: Fragment = SettingsFragment()
            val transaction = supportFragmentManager.beginTransaction()
            transaction.addToBackStack("home")
            transaction.add(R.id.fragmentid, newFragment)
            transaction.commit()
        }
    }

    private fun observeViewModel() {
        // Only a non-null, non-blank deep link makes the view model handle it.
        homeActivityViewModel.getDeepLink().observe(this, Observer<String> { deepLink ->
            deepLink?.let {
                if (!it.isBlank())
                    homeActivityViewModel.handleDeepLink()
            }
        })
        homeActivityViewModel.getBaseResponse().observe(this, Observer<BaseResponse>
        { response ->
            handleBaseResponse(
                response
            )
        })

        homeActivityViewModel.getContent().observe(this, contentObserver)

        // Both the bottom bar and the drawer list write to this LiveData, so every menu tap
        // reaches handleMenuItemClick through here.
        homeActivityViewModel.getSelectedMenuItem().observe(this, Observer<MenuItemModel?> { menuModel ->
            handleMenuItemClick(menuModel)
        })

        // Page-map changes update the drawer list, but only once buildHamburgerMenu has created an
        // adapter.
        homeActivityViewModel.getPageMap().observe(this, Observer<PageMapModel?> { drawerPageMap ->
            updateSettingsMenu(drawerPageMap)
        })

        // Clearing history stops Back from returning to the previous channel's pages.
        // refreshPageMap runs before the heading and change-channel entry are read, so both show
        // the new channel.
        homeActivityViewModel.getChannelChange().observe(this, Observer<PageMapModel?> {
            findViewById<WebView>(R.id.webView).clearHistory()
            homeActivityViewModel.refreshPageMap()

            navHeaderView?.let {
                val heading = it.findViewById<TextView>(R.id.header)
                heading?.let {
                    val pageMapModel = homeActivityViewModel.getPageMap().value
                    it.text = pageMapModel?.heading
                }
            }
            updateChangeChannelItem(homeActivityViewModel.getPageMap().value?.buttonMap)
        })
    }

    /**
     * The WebView is blanked and urlToLoad is cleared first, so the blank page's onPageFinished
     * finds nothing queued. Logout, the view model sign-out and wiping preferences follow. Finally
     * the logout address is opened in FullScreenWebActivity and this activity finishes.
     */
    private fun signOut() {

        findViewById<WebView>(R.id.webView).loadUrl("about:blank")
        urlToLoad = null
        EngageRegistration.logout()
        homeActivityViewModel.signOut()

        // clear removes every key in these shared preferences, and apply writes the change
        // asynchronously.
        JarvisApplication.getInstance().getSharedPreferences().edit().clear().apply()

        val intent = Intent(this, FullScreenWebActivity::class.java)
        intent.putExtra(EXTRA_URL, REDIRECT_LOGOUT)
        startActivity(intent)
        finish()

    }

    /**
     * Ids are matched only against bottom menu items, whose menu ids came from model ids in
     * populateBottomNavigation, with a null id counted as 0. A model with id 3 gets menu id 3 and
     * matches. An id beyond the Int range is truncated by toInt, so it no longer matches and the
     * selection becomes null. Returning true marks the item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.

        val menuModel = homeActivityViewModel.getBottomMenuItems()
            .firstOrNull { (it.id ?: 0L) == item.itemId.toLong() }

        homeActivityViewModel.resetSelection()
        homeActivityViewModel.getSelectedMenuItem().value = menuModel

        return true
    }


    private fun setupWebView() {

        // The WebView starts visible with the fragment container hidden, the same state
        // setWebViewVisible(true) produces.
        findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fragmentid).visibility = View.INVISIBLE

        setupWebViewDefaults(findViewById(R.id.webView))
        findViewById<WebView>(R.id.webView).webChromeClient = ChromeClientBridge(this)
        // Page scripts reach JsBridge under the name Android. Of the callbacks, only onExit acts;
        // getTabletResponse returns null.
        findViewById<WebView>(R.id.webView).addJavascriptInterface(
            JsBridge(this, object : JsCallback {

                override fun onLogin(location: String?) {
                }

                override fun onPushSelection(choice: String?) {
                }

                override fun onSettingsPage() {

                }

                override fun onExit() {
                    // JavaScript interface calls arrive on a WebView thread rather than the main
                    // thread, so the fragment transaction and visibility changes are posted to the
                    // UI thread.
                    runOnUiThread { showHomeFragmentInternal() }
                }

                override fun onExternalUrl(url: String) {

                }

                override fun getTabletResponse(): String? {
                    return null
                }
            }),
            "Android"
        )
        // Every load bypasses the cache. Multiple windows and DOM storage are enabled for the
        // pages.
        findViewById<WebView>(R.id.webView).settings.cacheMode = WebSettings.LOAD_NO_CACHE
        findViewById<WebView>(R.id.webView).settings.setSupportMultipleWindows(true)
        findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            // Every resource URL is offered to handleSessionRedirect while no redirect is pending.
            // When it accepts, the flag blocks repeat checks for the page's remaining resources
            // and the current load is stopped.
            override fun onLoadResource(view: WebView?, url: String?) {
                Logger.logDebug(LOG_TAG, "onLoadResource : $url")
                if (!awaitingActivityResult) {
                    if (handleSessionRedirect(url, this@JarvisActivity)) {
                        awaitingActivityResult = true
                        view?.stopLoading()
                    }
                }
                super.onLoadResource(view, url)
            }

            // The page is scrolled to the top and its history cleared when it is the blank or
            // landing URL. When the blank page finishes and a URL is queued, the queued page loads
            // and the method returns early, so the progress bar and the hidden WebView stay as
            // they are until the real page finishes.
            override fun onPageFinished(view: WebView?, url: String?) {
                Logger.logDebug(LOG_TAG, "onPageFinished: $url")
                view?.scrollTo(0, 0)

                clearHistoryOnBlankPage(view, url)
                // The blank page has finished, now load the queued page
                if (url?.equals(BLANK_LOAD) == true && !urlToLoad.isNullOrBlank()) {
                    findViewById<WebView>(R.id.webView).loadUrl(urlToLoad)
                    super.onPageFinished(view, url)
                    loadWebPageFinishedUrl(view?.url)
                    return
                }

                // Reached for every finished page other than the blank placeholder with a queue.
                // This is where the WebView hidden by loadWebPage becomes visible again.
                findViewById<ContentLoadingProgressBar>(R.id.web_progress_bar).hide()
                findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
                super.onPageFinished(view, url)
                loadWebPageFinishedUrl(view?.url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // The progress bar is shown at the start of every page load, including the blank
                // placeholder.
                findViewById<ContentLoadingProgressBar>(R.id.web_progress_bar).show()
                Logger.logDebug(LOG_TAG, "onPageStarted: $url")
                super.onPageStarted(view, url, favicon)
            }

            // The error, HTTP auth, HTTP error and login-request callbacks only log and then use
            // WebViewClient's default handling.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                Logger.logDebug(LOG_TAG, "onReceivedError : $error")
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpAuthRequest(
                view: WebView?,
                handler: HttpAuthHandler?,
                host: String?,
                realm: String?
            ) {
                Logger.logDebug(LOG_TAG, "onReceivedHttpAuthRequest : $host")
                super.onReceivedHttpAuthRequest(view, handler, host, realm)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                Logger.logDebug(LOG_TAG, "onReceivedHttpError : $errorResponse")
                super.onReceivedHttpError(view, request, errorResponse)
            }

            override fun onReceivedLoginRequest(
                view: WebView?,
                realm: String?,
                account: String?,
                args: String?
            ) {
                Logger.logDebug(LOG_TAG, "onReceivedLoginRequest : $account")
                super.onReceivedLoginRequest(view, realm, account, args)
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // WebViewClient's default handling cancels the load on an SSL error.
                super.onReceivedSslError(view, handler, error)
            }

            // Returning true keeps the WebView from navigating while the redirect is handled.
            // Unlike onLoadResource, no stopLoading call is needed. Any other URL returns false
            // and loads normally.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                if (!awaitingActivityResult) {
                    if (handleSessionRedirect(request?.url?.toString(), this@JarvisActivity)) {
                        awaitingActivityResult = true
                        return true
                    }
                }
                Logger.logDebug(LOG_TAG, "shouldOverrideUrlLoading: ${request?.url}")
                return false
            }
        }

        // JavaScript is switched on before any page is requested, since loadWebPage only runs from
        // later callbacks.
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true


    }

    /**
     * Handles a deep link that arrives while the activity is running; an intent without a page
     * type does nothing. setIntent is not called, so contentObserver still reads the launch
     * intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Logger.logDebug(LOG_TAG, "onNewIntent START")
        val pageType = AppUtils.parseDeepLinkPageType(intent)
        if (!pageType.isNullOrBlank()) {
            Logger.logDebug(LOG_TAG, "onNewIntent deeplink")
            Logger.logDebug(LOG_TAG, "DeepLink : $pageType")
            homeActivityViewModel.markDeepLinkHandled()

            loadWebPage("$BASE_DOMAIN$pageType")
        }
    }


    /**
     * Blanks the web view and queues a page; the queued page is loaded once the blank page has finished
     *
     * @param url the url of the page to load
     */
    private fun loadWebPage(url: String?) {
        // Example trace: loadWebPage with a URL shows the bar and hides the WebView, then the
        // blank page finishes. onPageFinished sees the queued URL and loads it, and when that page
        // finishes the WebView is made visible.
        Logger.logDebug(LOG_TAG, "loadWebPage $url")
        findViewById<ContentLoadingProgressBar>(R.id.web_progress_bar).show()
        setWebViewVisible(true)

        // The WebView is hidden after setWebViewVisible shows it, so the blank placeholder is
        // never seen.
        findViewById<WebView>(R.id.webView).visibility = View.INVISIBLE
        findViewById<WebView>(R.id.webView).loadUrl(BLANK_LOAD)

        // Assigning after loadUrl works because onPageFinished for the blank page is delivered
        // later on the main thread.
        urlToLoad = url
    }

    /**
     * This method handles the visibility of this activity layout elements
     *
     * @param isVisible when true show the web view when false the fragment holder will be visible
     *
     */
    private fun setWebViewVisible(isVisible: Boolean) {
        if (isVisible) {
            findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.fragmentid).visibility = View.INVISIBLE
        } else {
            // Hiding the web side also hides the progress bar. The showing branch leaves the bar
            // alone, because loadWebPage shows it itself.
            findViewById<WebView>(R.id.webView).visibility = View.INVISIBLE
            findViewById<ContentLoadingProgressBar>(R.id.web_progress_bar).hide()
            findViewById<FrameLayout>(R.id.fragmentid).visibility = View.VISIBLE
        }

    }

    private fun clearHistoryOnBlankPage(view: WebView?, url: String?) {
        // Whole strings are compared, ignoring case, so history is cleared only when the URL is
        // exactly BLANK_LOAD or exactly LANDING_PATH.
        if (url.equals(BLANK_LOAD, ignoreCase = true) || url.equals(
                LANDING_PATH,
                ignoreCase = true
            )
        )
            view?.clearHistory()
    }


    /**
     * Back closes an open drawer first. Next it steps back in the WebView's history, if the
     * WebView is visible and has history. Next it pops a top back stack entry named home and shows
     * the web view again. Otherwise it falls through to the default handling. With settings open
     * over a page, the WebView is invisible, so the home entry is popped.
     */
    override fun onBackPressed() {
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            if (findViewById<WebView>(R.id.webView).visibility == View.VISIBLE && findViewById<WebView>(
                    R.id.webView
                ).canGoBack()
            ) {
                findViewById<WebView>(R.id.webView).goBack()
            } else {
                val manager = this.supportFragmentManager
                if (manager.backStackEntryCount > 0) {
                    val topEntry = manager.getBackStackEntryAt(manager.backStackEntryCount - 1)
                    // The name is compared case-sensitively, and only the topmost entry is
                    // checked.
                    if (topEntry.name.equals("home", ignoreCase = false)) {
                        manager.popBackStackImmediate()
                        setWebViewVisible(true)
                        return
                    }
                }
                super.onBackPressed()
            }
        }
    }


    /**
     * Only the session redirect result is handled here. The pending flag is cleared either way. OK
     * reloads the WebView, and any other result code finishes the activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SESSION_REDIRECT_REQUEST) {
            awaitingActivityResult = false
            if (resultCode == RESULT_OK) {
                Logger.logDebug(LOG_TAG, "onActivityResult $urlToLoad")
                findViewById<WebView>(R.id.webView).reload()
            } else {
                finish()
            }

        }
    }

    /**
     * The bar follows the reported progress, so 40 sets it to 40. At 100 it is set to GONE.
     */
    override fun onProgress(newProgress: Int) {
        findViewById<ContentLoadingProgressBar>(R.id.web_progress_bar).progress = newProgress
        if (newProgress == 100) {
            findViewById<ContentLoadingProgressBar>(R.id.web_progress_bar).visibility = View.GONE
        }
    }

    /**
     * bottomMenu and the menu read on the next line are the same Menu, so it is cleared and
     * refilled in list order. A null id becomes 0, and a null icon name falls back to
     * ICON_FALLBACK for the drawable lookup.
     */
    private fun populateBottomNavigation(list: ArrayList<MenuItemModel>) {

        val bottomMenu = findViewById<BottomNavigationView>(R.id.bottom_navigation).menu

        findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.clear()

        list.forEach {
            bottomMenu.add(0, it.id?.toInt() ?: 0, 0, it.title).icon =
                AppUtils.getDrawableByName(
                    applicationContext,
                    it.icon ?: ICON_FALLBACK
                )
        }
    }

    //handle the click from menu
    private fun handleMenuItemClick(menuModel: MenuItemModel?) {
        // A null selection comes from the onResume reset or an unmatched navigation id, and
        // nothing happens.
        if (menuModel == null)
            return
        // A non-empty url sends the item to the WebView whatever its action. Action names are
        // compared case-sensitively.
        if (menuModel.action.equals("openWebPage", false) || !menuModel.url.isNullOrEmpty()) {
            findViewById<FrameLayout>(R.id.fragmentid).visibility = View.INVISIBLE
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
            loadWebPage(

                if (menuModel.isDefaultChannel) {
                    Logger.logDebug(
                        LOG_TAG,
                        "${menuModel.url}${AppUtils.appComponent.getUserDefaultChannel()}"
                    )

                    "${menuModel.url}/${AppUtils.appComponent.getUserDefaultChannel()?.toLowerCase()}"
                } else if (menuModel.isChannelSpecific) {
                    "${menuModel.url}${homeActivityViewModel.getChannelSegment()}"
                } else menuModel.url

            )
        } else if (menuModel.action.equals("openSettings", false)) {
            showHomeFragmentInternal()
        }
    }

    /**
     * With the observer active, setting the value runs handleMenuItemClick at once. The WebView is
     * hidden afterwards; for a web item it becomes visible again when the queued page finishes.
     * The view model is told of the selection last.
     */
    override fun onItemClick(menuModel: MenuItemModel) {
        homeActivityViewModel.getSelectedMenuItem().value = menuModel
        findViewById<WebView>(R.id.webView).visibility = View.INVISIBLE

        homeActivityViewModel.selectMenuItem(
            menuModel
        )
    }

    override fun onItemExpandChanged(item: MenuItemModel, isExpanded: Boolean) {
        // Only the view model is told; the adapter's own display is left to whatever the view
        // model emits.
        homeActivityViewModel.setItemExpanded(item, isExpanded)

    }


    /**
     * Keeps only items whose show flag is true and hands them to the existing adapter. Before
     * buildHamburgerMenu has created one, the call does nothing.
     */
    private fun updateSettingsMenu(pageMapModel: PageMapModel?) {
        hamburgerAdapter?.let { adapter ->
            val filteredMenuItems = pageMapModel?.settingsMenuItem?.filter { it.show }

            adapter.updateMenuItems(filteredMenuItems as ArrayList<MenuItemModel>)
        }
    }

    private fun updateChangeChannelItem(menuItems: HashMap<String, MenuItemModel>?) {
        // The change-channel entry is the button map value stored under OPEN_CHANGE_CHANNEL; a
        // missing map or key gives null.
        val channelMenuItem =
            menuItems?.get(OPEN_CHANGE_CHANNEL)

        if (homeActivityViewModel.isChangeChannelHidden()) {
            navHeaderView?.let {
                val changeChannel = it.findViewById<TextView>(R.id.nav_menu_change_channel)
                changeChannel?.visibility = View.GONE
            }
        } else {
            navHeaderView?.let {
                val changeChannel = it.findViewById<TextView>(R.id.nav_menu_change_channel)
                changeChannel?.let {
                    // The entry's title is used when present, otherwise the change_channel_text
                    // string resource.
                    it.text = if (channelMenuItem?.title == null) {
                        resources.getString(R.string.change_channel_text)
                    } else channelMenuItem.title
                }
            }
            navHeaderView?.let {
                val changeChannel = it.findViewById<TextView>(R.id.nav_menu_change_channel)
                changeChannel?.let {
                    // Each call installs a new listener bound to that call's menu item. A tap with
                    // no entry in the button map does nothing.
                    it.setOnClickListener {
                        channelMenuItem?.let {
                            homeActivityViewModel.changeChannel(it)
                        }
                    }
                }
            }
        }

    }

    /**
     * BLANK_LOAD is both the placeholder page behind loadWebPage's queue and one of the URLs that
     * clears history. EXTRA_URL is the intent key under which signOut passes the logout address.
     */
    companion object {
        private const val LOG_TAG = "JarvisActivity"
        private const val BASE_DOMAIN = "https://portal.example/web/"
        private const val BASE_DISCOVER_ENDPOINT = "https://portal.example/web/landing-page"
        private const val REDIRECT_LOGOUT = "https://portal.example/web/logout"
        private const val BLANK_LOAD = "about:blank"
        private const val LANDING_PATH = "landing-page"
        private const val ICON_FALLBACK = "open_arrow"
        private const val OPEN_CHANGE_CHANNEL = "ChangeChannel"
        private const val EXTRA_URL = "URL"
    }

}
