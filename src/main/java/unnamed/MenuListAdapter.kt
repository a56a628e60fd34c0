package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cybemex.discoverdailymi.R
import com.cybemex.discoverdailymi.data.MenuItemModel

/**
 * RecyclerView Adapter for the Settings menu list.
 *
 * This class is responsible for:
 * - Presenting a list of menu items (`MenuItemModel`) in the settings screen.
 * - Supporting different view types (Title, Switch, SubOption, Hyperlink) to support various row layouts.
 * - Delegating interactions (taps, switch changes) via the `MenuActionListener` interface.
 */
class MenuListAdapter(
    /**
     * The context used to inflate views and access resources.
     */
    val context: Context,
    /**
     * The list of menu items to display. This list can be replaced.
     */
    private var menuItems: ArrayList<MenuItemModel>,
    /**
     * The listener that handles all user interactions from the menu.
     */
    val listener: MenuActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A listener interface to communicate menu item interactions.
     */
    interface MenuActionListener {
        /**
         * Callback for when a menu item view itself is clicked.
         */
        fun onItemClick(menuItem: MenuItemModel)

        /**
         * Callback for when a switch in a menu item is toggled.
         */
        fun onSwitchChanged(menuItem: MenuItemModel, isChecked: Boolean)

        /**
         * Callback for when a sub-option switch is toggled.
         */
        fun onSubOptionSwitched(menuItem: MenuItemModel, isChecked: Boolean)
    }

    /**
     * These values only need to be distinct. getItemViewType and onCreateViewHolder must agree on
     * them.
     */
    companion object {
        /**
         * View type for a standard title row.
         */
        private const val VIEW_TYPE_TITLE = 1

        /**
         * View type for a row with a toggle switch.
         */
        private const val VIEW_TYPE_SWITCH = 0

        /**
         * View type for a row that acts as a hyperlink.
         */
        private const val VIEW_TYPE_CONTENT = 2

        /**
         * View type for a sub-option row.
         */
        private const val VIEW_TYPE_SUB_OPTION = 3
    }

    /**
     * Updates the adapter with a new list of menu items and refreshes the view.
     */
    fun setMenuItems(settingMenuItem: ArrayList<MenuItemModel>) {
        // The caller's list is held by reference, not copied, so later edits to it only appear
        // after another notify call.
        menuItems = settingMenuItem
        // This rebinds every row with no item animations, because the adapter does not track which
        // items changed.
        notifyDataSetChanged()
    }

    /**
     * Creates the ViewHolder for the given view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // VIEW_TYPE_SUB_OPTION and any unknown type fall to the else branch. That branch reuses
        // SwitchViewHolder with the sub-option layout.
        return when (viewType) {
            VIEW_TYPE_SWITCH -> SwitchViewHolder(
                LayoutInflater.from(context).inflate(
                    R.layout.settings_item_switch,
                    parent,
                    false
                )
            )

            VIEW_TYPE_TITLE -> TitleViewHolder(
                LayoutInflater.from(context).inflate(
                    R.layout.settings_item_title,
                    parent,
                    false
                )
            )

            VIEW_TYPE_CONTENT -> ContentViewHolder(
                LayoutInflater.from(context).inflate(
                    R.layout.settings_item_hyperlink,
                    parent,
                    false
                )
            )

            else -> SwitchViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.settings_item_suboption, parent, false)
            )
        }
    }

    /**
     * Returns the total number of items in the menu list.
     */
    override fun getItemCount(): Int {
        return menuItems.size
    }

    /**
     * Determines the view type for the item at a given position.
     */
    override fun getItemViewType(position: Int): Int {
        val data = menuItems[position]
        // The sub-option check takes priority over cellType, but only when categoryType is exactly
        // "DefaultView". Sub-options in other categories are mapped by cellType.
        return if (data.isSubOption && data.categoryType == "DefaultView") {
            VIEW_TYPE_SUB_OPTION
        } else {
            // Any unrecognised or missing cellType renders as a title row.
            when (data.cellType) {
                "CellWithSwitch" -> VIEW_TYPE_SWITCH
                "CellWithHyperLink" -> VIEW_TYPE_CONTENT
                else -> VIEW_TYPE_TITLE
            }
        }
    }

    /**
     * Binds the data for the given item to the appropriate ViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Dispatch is by holder class, not view type, so sub-option rows bind through
        // SwitchViewHolder.bind. Any other holder class is left unbound.
        when (holder) {
            is TitleViewHolder -> holder.bindTitle(menuItems[position])
            is SwitchViewHolder -> holder.bind(menuItems[position], listener)
            is ContentViewHolder -> holder.bind(menuItems[position], listener)
        }
    }
}
