/*
 * Passes WebView chrome events on to an optional WebViewListener and sends page console messages
 * to Logger.debug under a fixed tag. Created with the no-argument constructor, it drops progress
 * updates and declines every file chooser request by returning false.
 */
package unnamed

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class ChromeClientBridge() : WebChromeClient() {
    private var callback: WebViewListener? = null

    constructor(webViewChromeClientInterface: WebViewListener) : this() {
        callback = webViewChromeClientInterface
    }

    override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String) {
        Logger.debug("JarvisApplication", "$message -- From line $lineNumber of $sourceID")
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        callback?.onProgress(newProgress)
    }

    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        var result = false
        if (callback != null) {
            callback?.onShowFileChooser(webView, filePathCallback, fileChooserParams)
            // Returning true tells the WebView a chooser is in progress, so the listener must
            // eventually call filePathCallback.
            result = true
        }
        return result
    }

}
