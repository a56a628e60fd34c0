/*
 * Shows a menu item's pop-up title and message in the shared opt-in layout, with the accept button
 * always hidden. onCreate reads the item from the "MenuArgument" argument, and onViewCreated fills
 * the two text views from its menuItemPopUpModel. In onStart, embedded mode stretches the dialog
 * window to full size and makes the close icon invisible. Otherwise the icon is shown and
 * dismisses the dialog.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.cybemex.discoverdailymi.R
import com.cybemex.discoverdailymi.data.MenuItemModel

/**
 * With embedded = true, the dialog fills the window and offers no close icon.
 */
class ModalOptInFragment(val embedded: Boolean = false) : OptinFragment()
{
    var menuItem:MenuItemModel? = null
    /**
     * Assigned in onViewCreated; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var titleView: TextView
    private lateinit var descriptionView: TextView


    override fun onActivityCreated(savedInstanceState: Bundle?)
    {
        super.onActivityCreated(savedInstanceState)
        dialog?.let {
            it.window?.attributes?.windowAnimations = R.style.CustomDialog
            it.window?.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
        menuItem = arguments?.getParcelable("MenuArgument")
    }

    override fun onStart()
    {
        super.onStart()
        val dialog = dialog
        // onStart runs after onViewCreated, so requireView() has a view here. INVISIBLE, unlike
        // GONE, keeps the icon's space in the layout.
        if(dialog != null && embedded)
        {
            // The layout is set here because the dialog window exists only once the dialog is
            // started.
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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        super.onCreateView(inflater, container, savedInstanceState)
        val layoutInflater = activity?.layoutInflater
        return layoutInflater?.inflate(R.layout.modal_internal_optin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        titleView = view.findViewById(R.id.optin_title)
        descriptionView = view.findViewById(R.id.optin_text)

        val button = requireView().findViewById<Button>(R.id.button_optin_accept)
        // This fragment only displays a message, so accepting is never offered.
        button.visibility = View.GONE

        // When the item or its pop-up model is null, the text views keep whatever the layout
        // defines.
        menuItem?.menuItemPopUpModel?.let {
            titleView.text = it.title
            descriptionView.text = it.message
        }
    }
}
