/*
 * Maps page-type keys to the OptinFragment subclass that shows that page, and getDialogClass looks
 * a key up. Two keys share FullScreenWebDialogFragment.
 */
package unnamed

object DialogLookupTable {

    val pageClasses = HashMap<String, Class<out OptinFragment>>()

    init {
        pageClasses["openTutorial"] = FullScreenWebDialogFragment::class.java
        pageClasses["openAboutUs"] = ModalOptInFragment::class.java
        pageClasses["openPrivacyPolicy"] = FullScreenWebDialogFragment::class.java
        pageClasses["openLegal"] = OptInDialogFragment::class.java
    }

    /**
     * An unregistered key returns null, as HashMap.get does for a missing entry.
     */
    fun getDialogClass(pageType: String): Class<*>? {
        return try {
            pageClasses[pageType]
        } catch (e: Exception) {
            Logger.error("DialogFragmentLookUpTable", e.message)
            null
        }
    }
}
