package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cybemex.discoverdailymi.R
import com.cybemex.discoverdailymi.data.MenuItemModel

/**
 * RecyclerView Adapter backing the hamburger menu list.
 */
class MenuAdapter(
    private val context: Context,
    private var menuList: ArrayList<MenuItemModel>,
    private val onUserActionListener: OnUserActionListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Keeps a reference to the given list rather than a copy, then rebinds every row.
     */
    fun updateMenuItems(settingMenuItem: ArrayList<MenuItemModel>) {
        this.menuList = settingMenuItem
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MenuViewHolder(LayoutInflater.from(context).inflate(R.layout.hamburger_menu_item, parent, false))


    override fun getItemCount() = menuList.size

    /**
     * The cast holds because onCreateViewHolder ignores viewType and always builds a
     * MenuViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val menuViewHolder = holder as MenuViewHolder
        val menuItemModel = menuList[position]
        menuViewHolder.bind(menuItemModel, onUserActionListener)
    }

    /**
     * Nothing in the adapter changes expansion or selection. It only reports the request with the
     * model, so the list shows a change only after updateMenuItems.
     */
    interface OnUserActionListener {
        /**
         * Called when the user expands or collapses a menu item.
         *
         * @param menuItemModel the menu item involved in the user action
         * @param expandChildren the value of the expand flag after the user action
         */
        fun onItemExpandChanged(menuItemModel: MenuItemModel, expandChildren: Boolean)

        /**
         * Called when the user selects a menu item.
         *
         * @param menuItemModel the menu item involved in the user action
         */
        fun onItemClick(menuItemModel: MenuItemModel)
    }
}
