/*
 * Receives what ChromeClientBridge forwards: load progress from 0 to 100, and file chooser
 * requests whose filePathCallback the implementer must complete.
 */
package unnamed

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

interface WebViewListener {
    fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams)

    fun onProgress(newProgress: Int)
}
