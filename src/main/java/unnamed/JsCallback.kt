/*
 * Receives the calls JsBridge forwards from page JavaScript and supplies the tablet response that
 * the bridge returns to the page.
 */
package unnamed

interface JsCallback {
    fun onExit()
    fun onPushSelection(switchStatus: String?)
    fun onSettingsPage()
    fun onExternalUrl(url: String)
    fun getTabletResponse(): String?
    fun onLogin(jsonString: String?)
}
