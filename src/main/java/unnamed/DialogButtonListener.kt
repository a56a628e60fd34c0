/*
 * Handles OK and Cancel clicks, each given the checkbox state and the calling
 * CommonDialogFragment.
 */
package unnamed

interface DialogButtonListener {
    fun onOkClicked(checkBoxChecked: Boolean, caller : CommonDialogFragment)
    fun onCancelClicked(checkBoxChecked: Boolean, caller : CommonDialogFragment)
}
