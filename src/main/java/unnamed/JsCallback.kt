package unnamed

interface JsCallback {
    fun onExit()
    fun onPushSelection(switchStatus: String)
    fun onSettingsPage()
    fun onExternalUrl(url: String)
    /**
     * Declared non-null, yet JsBridge still returns null when no callback is set.
     */
    fun getTabletResponse(): String
    fun onLogin(jsonString: String)
}
