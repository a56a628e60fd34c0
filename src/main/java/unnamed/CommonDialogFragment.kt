package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.cybemex.discoverdailymi.R

/**
 * A custom dialog fragment that provides a standard layout for displaying a title, a message,
 * and configurable okay/cancel buttons. It can also optionally display a checkbox which,
 * when checked, disables the okay button.
 *
 * It uses the DialogButtonListener to communicate user actions (e.g., OK button click)
 * back to the caller.
 *
 * @param clickListener The listener to handle button click events.
 * @param title The title text to be displayed at the top of the dialog.
 * @param message The main content text of the dialog.
 * @param showCheckbox A boolean indicating whether to show the checkbox.
 * @param cancelText The text for the cancel button.
 * @param okText The text for the okay button.
 */
class CommonDialogFragment(
    private val clickListener: DialogButtonListener,
    private val title: String,
    private val message: String,
    private val showCheckbox: Boolean,
    private val cancelText: String,
    private val okText: String
) : BaseDialogFragment() {
    /**
     * This mirrors the checkbox. It stays false when the checkbox is hidden, and both button
     * callbacks receive it.
     */
    private var checked: Boolean = false

    /**
     * The framework recreates a showing dialog with this after a rotation or a process restore.
     * The caller's listener and texts are not kept, so onCreate closes the recreated dialog.
     */
    constructor() : this(object : DialogButtonListener {
        override fun onOkClicked(checkBoxChecked: Boolean, caller: CommonDialogFragment) {}
        override fun onCancelClicked(checkBoxChecked: Boolean, caller: CommonDialogFragment) {}
    }, "", "", false, "", "")

    /**
     * Binds the click listeners for the okay and cancel buttons.
     */
    private fun bindButtons() {
        requireView().findViewById<TextView>(R.id.okButton).apply {
            text = okText
            setOnClickListener {
                // The listener runs before dismiss, so it sees the dialog still showing.
                clickListener.onOkClicked(checked, this@CommonDialogFragment)
                dismiss()
            }
        }

        requireView().findViewById<TextView>(R.id.cancelButton).apply {
            text = cancelText
            setOnClickListener {
                // Cancel reports through onCancelClicked with the same checked value that OK would
                // send.
                clickListener.onCancelClicked(checked, this@CommonDialogFragment)
                dismiss()
            }
        }
    }

    /**
     * Populates the dialog's UI elements with the provided content and configures the checkbox.
     */
    fun bindContent() {
        requireView().findViewById<TextView>(R.id.dialogTitle).apply {
            text = title
        }
        requireView().findViewById<TextView>(R.id.dialogMessage).apply {
            text = message
        }
        if (showCheckbox) {
            requireView().findViewById<RelativeLayout>(R.id.checkboxContainer).apply {
                visibility = View.VISIBLE
            }
            requireView().findViewById<AppCompatCheckBox>(R.id.dialogCheckBox)
                .setOnCheckedChangeListener { _, isChecked ->
                    checked = isChecked
                    requireView().findViewById<TextView>(R.id.okButton).apply {
                        // A checked box disables OK and dims it to alpha 0.5, leaving cancel as
                        // the only button that closes the dialog. Unchecking restores alpha 1 and
                        // re-enables it.
                        isEnabled = !isChecked
                    }
                    requireView().findViewById<TextView>(R.id.okButton).apply {
                        alpha = if (!isChecked) 1f else 0.5f
                    }
                }
        } else {
            requireView().findViewById<RelativeLayout>(R.id.checkboxContainer).apply {
                visibility = View.GONE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a recreated dialog has saved state.
        if (savedInstanceState != null) dismiss()
    }

    override fun onStart() {
        super.onStart()
        // The dialog window exists by onStart, so the wrap-content size is applied here. Otherwise
        // the default dialog window size would apply.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // With a null container this returns the inflated layout. With a non-null container it
        // attaches the layout and returns the container.
        return inflater.inflate(R.layout.fragment_dialog_common, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both binders call requireView, so they must run after onCreateView has supplied the
        // view.
        bindContent()
        bindButtons()
    }
}
