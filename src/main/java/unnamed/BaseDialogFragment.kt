package unnamed

import androidx.fragment.app.DialogFragment

/**
 * The app's dialogs. Their views are looked up with findViewById each time, so there is no view
 * cache to clear.
 */
open class BaseDialogFragment : DialogFragment() {
    fun clearViewCache() {}
}
