/*
 * Binds a menu item as one underlined link. It sets the title on menu_content, and TextLinkHelper
 * then wraps that whole text in a clickable span coloured with the black style colour. A tap goes
 * through ContentClickCallback, which passes the same item to onItemClick.
 */
package unnamed

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cybemex.discoverdailymi.R
import com.cybemex.discoverdailymi.data.MenuItemModel

/*
Content view holder
 */
class ContentViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {

    fun bind(menuItemModel: MenuItemModel, onUserActionListener: MenuListAdapter.MenuActionListener) {

        rootView.findViewById<TextView>(R.id.menu_content).text = menuItemModel.getTitle()
        // The span covers the text already on the view, so the title has to be set first.
        TextLinkHelper.applyClickableSpan(
            rootView.findViewById(R.id.menu_content),
            ContextCompat.getColor(
                rootView.context,
                R.color.mf_styleguide_black
            ),
            ContentClickCallback(onUserActionListener, menuItemModel)
        )

    }

    class ContentClickCallback(
        private val listener: MenuListAdapter.MenuActionListener,
        private val menuItemModel: MenuItemModel
    ) :
        LinkClickCallback {

        override fun onClick() {
            listener.onItemClick(menuItemModel)
        }
    }
}
