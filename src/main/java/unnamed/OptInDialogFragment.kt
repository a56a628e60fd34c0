/*
 * Shows the opt-in prompt in a dialog. The title is fixed, and the description is chosen by the
 * application's user category. In embedded mode, onCreate dismisses at once if JarvisApplication
 * is not ready. Otherwise the dialog fills the window, and an accept button dismisses it, notifies
 * the optional DismissListener, and then clears isReady. The back key is forwarded to the host
 * activity instead of cancelling the dialog.
 */
package unnamed

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.cybemex.discoverdailymi.JarvisApplication
import com.cybemex.discoverdailymi.R

/**
 * dismissListener may be null, in which case dismissals notify no one.
 */
class OptInDialogFragment(val embedded: Boolean = false, private val dismissListener:DismissListener? = null) : OptinFragment()
{
    private lateinit var titleView: TextView
    private lateinit var descriptionView: TextView
    private lateinit var acceptButton: Button

    interface DismissListener
    {
        fun onDismiss()
    }

    /**
     * Notifies the listener before dismissing; the plain close icon calls dismiss() directly and
     * skips the listener.
     */
    fun dismissDialog()
    {
        dismissListener?.onDismiss()
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // When embedded and the app is not ready, the dialog is dismissed at once. The rest of
        // onCreate still runs afterwards.
        if(!JarvisApplication.instance.isReady && embedded)
        {
            dismissDialog()
        }

        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
    }

    override fun onStart()
    {
        super.onStart()
        val dialog = dialog
        if(dialog != null && embedded)
        {
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            requireView().findViewById<ImageView>(R.id.modal_close_icon).visibility = View.INVISIBLE
        }
        else
        {
            requireView().findViewById<ImageView>(R.id.modal_close_icon).apply {
                visibility = View.VISIBLE
                setOnClickListener { dismiss() }
            }
        }
    }

    /**
     * Builds a Dialog using this fragment's theme, so the style set in onCreate applies.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        return object: Dialog(requireContext(), theme)
        {
            override fun onBackPressed()
            {
                // Back is routed to the host activity rather than only closing the dialog; nothing
                // happens if the fragment is detached.
                activity?.onBackPressed();
            }
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?)
    {
        super.onActivityCreated(savedInstanceState)
        dialog?.let {
            it.window?.attributes?.windowAnimations = R.style.CustomDialog
            it.window?.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        super.onCreateView(inflater, container, savedInstanceState)
        val layoutInflater = activity?.layoutInflater
        return layoutInflater?.inflate(R.layout.modal_internal_optin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        adjustOptinLayout(view)
        titleView = view.findViewById(R.id.optin_title)
        descriptionView = view.findViewById(R.id.optin_text)
        acceptButton = view.findViewById(R.id.button_optin_accept)

        titleView.setText(R.string.optin_title)

        // Throws if the context is null or the application is not a JarvisApplication.
        val app = context?.applicationContext as JarvisApplication
        // Category 1 selects the internal text; any other value, for example 0 or 2, selects the
        // external one.
        if(app.getUserCategory() == 1) descriptionView.setText(R.string.optin_description_internal)
        else descriptionView.setText(R.string.optin_description_external)

        if(embedded)
        {
            acceptButton.visibility = View.VISIBLE
            // isReady is cleared after the listener runs, so the listener still sees the old
            // value. Afterwards, a new embedded instance dismisses itself in onCreate.
            acceptButton.setOnClickListener { dismissDialog(); JarvisApplication.instance.isReady = false }
        }
        else
        {
            acceptButton.visibility = View.GONE
        }
    }
}
