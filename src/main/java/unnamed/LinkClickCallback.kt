package unnamed

/**
 * Called when the link that TextLinkHelper put on a text is tapped.
 */
interface LinkClickCallback {
    fun onClick()
}
