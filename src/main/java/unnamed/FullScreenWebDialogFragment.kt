/*
 * Shows a menu item's page in a full-screen dialog WebView. onCreate reads the MenuItemModel from
 * the "MenuArgument" argument. onViewCreated then calls setupWebView, loads the item's URL, and
 * shows or hides the close icon according to isCloseIcon. The WebViewClient shows the progress bar
 * while a page loads. When the landing page finishes loading, it moves on to the item's own URL.
 * The callback given to the JavaScript bridge dismisses the dialog on onExit and ignores the other
 * events.
 */
package unnamed

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.fragment.app.DialogFragment

import com.cybemex.discoverdailymi.R
import com.cybemex.discoverdailymi.data.MenuItemModel
import com.cybemex.discoverdailymi.view.activities.BaseActivity

class FullScreenWebDialogFragment : OptinFragment()
{

    /**
     * Assigned in onCreate from the arguments; it stays null when no "MenuArgument" parcelable was
     * passed.
     */
    var  menuItem:MenuItemModel? = null

    companion object
    {
        const val TAG = "FullScreenWebDialogFragment"
    }

    /**
     * Uses requireView(), so it can only run once the view exists. onViewCreated calls it before
     * the first loadUrl so that the client and interface are in place for that load.
     */
    private fun setupWebView() {
        // The hard cast throws ClassCastException if this fragment is hosted by an activity that
        // is not a BaseActivity.
        val activity:BaseActivity = activity as BaseActivity
        val webView: WebView = requireView().findViewById<WebView>(R.id.webView)
        activity.appendJarvisUserAgent(webView)
        // The object is registered under the name "Android", so page scripts reach it as
        // window.Android.
        webView.addJavascriptInterface(JsBridge(requireContext(), object : JsCallback {

            override fun onLogin(result: String?) {
                // Do nothing.
            }

            override fun getTabletResponse(): String? {
                return null
            }

            override fun onSettingsPage() {

            }

            override fun onPushSelection(result: String?) {

            }

            override fun onExit() {
                dismiss()
            }

            override fun onExternalUrl(url: String) {

            }
        }), "Android")
        webView.settings.setSupportMultipleWindows(true)
        webView.webViewClient = object : WebViewClient() {
            // Returning false keeps every navigation inside this WebView instead of handing it to
            // another app.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Looks the bar up through the fragment's view, with null checks, because the
                // callback may arrive after the view is destroyed.
                this@FullScreenWebDialogFragment.view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                Logger.debug(TAG, "onPageFinished: " + url)
                view?.scrollTo(0, 0)

                // Landing page reached: continue to the menu item's own URL unless that is the landing page
                if (url != null && url.equals(AppUtils.landingPageUrl, ignoreCase = true))
                {
                    // If the item's URL is itself the landing page, nothing is reloaded, which
                    // avoids loading the landing page again and again. Otherwise, for example,
                    // landing page finished → loadUrl(menuItem.url), and the item page then loads
                    // next.
                    if(menuItem?.url != AppUtils.landingPageUrl)
                    {
                        // Returns early without calling super if the fragment view is already
                        // gone.
                        val webView = this@FullScreenWebDialogFragment.view?.findViewById<WebView>(R.id.webView) ?: return
                        webView.loadUrl(menuItem?.url)
                    }
                }

                super.onPageFinished(view, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                this@FullScreenWebDialogFragment.view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
                Logger.debug(TAG, "onPageStarted: " + url)
                super.onPageStarted(view, url, favicon)
            }
        }
        // Set before onViewCreated issues the first loadUrl, so scripts run on that first page.
        webView.settings.javaScriptEnabled = true

    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect before the dialog is created, so it belongs in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
        menuItem = arguments?.getParcelable("MenuArgument")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        super.onCreateView(inflater, container, savedInstanceState)
        val layoutInflater = activity?.layoutInflater
        // Inflates with the activity's inflater rather than the supplied one, and returns null
        // when the fragment is not attached to an activity.
        return layoutInflater?.inflate(R.layout.activity_fullscreen_web, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?)
    {
        super.onActivityCreated(savedInstanceState)
        dialog?.let {
            it.window?.attributes?.windowAnimations = R.style.CustomDialog
            // Lets the dialog window lay out within the whole screen area.
            it.window?.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        setupWebView()
        val webView = requireView().findViewById<WebView>(R.id.webView)
        webView.loadUrl(menuItem?.url)

        if(menuItem?.isCloseIcon == true)
        {
            requireView().findViewById<ImageView>(R.id.modal_close_icon).apply {
                visibility = View.VISIBLE
                setOnClickListener { dismiss() }
            }
        }
        else
        {
            requireView().findViewById<ImageView>(R.id.modal_close_icon).visibility = View.GONE
        }
    }
}
