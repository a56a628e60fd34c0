/*
 * Exposes methods to WebView JavaScript through @JavascriptInterface and forwards most calls to an
 * optional JsCallback, logging each call. While callback is null, the forwarded calls do nothing
 * and tabletResponse returns null. login always returns its fixed string. timeZoneData reads the
 * app component instead of the callback. WebView invokes these methods on its own background
 * thread, not the main thread, so callback code that touches views must switch threads.
 */
package unnamed

import android.content.Context
import android.webkit.JavascriptInterface

class JsBridge(mContext: Context, val callback: JsCallback?) {
    @JavascriptInterface
    fun exit() {
        Logger.debug("BaseJavaScriptInterface", "exit")
        callback?.onExit()
    }

    @JavascriptInterface
    fun externalURLHandler(url: String?) {
        Logger.debug("BaseJavaScriptInterface", "externalURLHandler")
        // A null url from the page is dropped without reaching the callback.
        url?.let { callback?.onExternalUrl(it) }
    }

    @JavascriptInterface
    fun login(jsonString: String): String {
        Logger.debug("BaseJavaScriptInterface", "login: $jsonString")
        callback?.onLogin(jsonString)
        return "TestingReturnFromLogin"
    }

    @JavascriptInterface
    fun settingsPage() {
        Logger.debug("BaseJavaScriptInterface", "settingsPage")
        callback?.onSettingsPage()
    }

    @JavascriptInterface
    fun tabletResponse(): String? {
        Logger.debug("BaseJavaScriptInterface", "tabletResponse")
        val response = callback?.getTabletResponse()
        Logger.debug("BaseJavaScriptInterface", "tabletResponse $response")
        return response
    }

    @JavascriptInterface
    fun timeZoneData(): String? {
        Logger.debug("BaseJavaScriptInterface", "timeZoneData")
        val timeZone = AppUtils.instance.appComponent.timeZone
        Logger.debug("BaseJavaScriptInterface", "timeZoneData $timeZone")
        return timeZone
    }

    @JavascriptInterface
    fun updatePushSelection(notificationSwitchStatus: String) {
        Logger.debug("BaseJavaScriptInterface", "updatePushSelection: $notificationSwitchStatus")
        callback?.onPushSelection(notificationSwitchStatus)
    }

    companion object
}
