package unnamed

/**
 * Each call passes the dialog that raised it, so one listener can serve several dialogs.
 */
interface ItemSelectionListener {
    fun onItemSelected(isSelected: Boolean, caller : CommonDialogFragment)
    fun onItemToggled(isToggled: Boolean, caller : CommonDialogFragment)
}
