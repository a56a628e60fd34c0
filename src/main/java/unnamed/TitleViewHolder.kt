/*
 * Shows a menu item's title as plain text in menu_content. It sets no click handling or other row
 * state.
 */
package unnamed

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybemex.discoverdailymi.R
import com.cybemex.discoverdailymi.data.MenuItemModel

/*
Title view holder
 */
class TitleViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
    fun bindTitle(menuItemModel: MenuItemModel) {
        rootView.findViewById<TextView>(R.id.menu_content).text = menuItemModel.getTitle()

    }
}
