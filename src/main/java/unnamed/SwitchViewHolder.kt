/*
 * Binds a menu row that holds a switch. The switch mirrors the item's selected and enabled flags,
 * and the title may carry a "+" or "-" marker. Switch changes reach onSubOptionSwitched only when
 * the user pressed the switch. Tapping the title of a "DefaultView" item that has dependencies
 * reports the toggled show flag through onSwitchChanged.
 */
package unnamed

import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.cybemex.discoverdailymi.R
import com.cybemex.discoverdailymi.data.MenuItemModel

/**
 * Switch view holder
 */
class SwitchViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {

    fun bind(item: MenuItemModel, onUserActionListener: MenuListAdapter.MenuActionListener) {

        // isChecked is set before the new listener is attached, so on a recycled holder the
        // previous row's listener can receive this change.
        rootView.findViewById<SwitchCompat>(R.id.menu_switch).isChecked = item.isSelected()

        rootView.findViewById<SwitchCompat>(R.id.menu_switch).isEnabled = item.isEnabled()
        rootView.findViewById<SwitchCompat>(R.id.menu_switch).setOnCheckedChangeListener(
            SwitchCheckListener(onUserActionListener, item)
        )

        // The marker appears only when the item has a non-empty dependency and its category is
        // "DefaultView". It shows "-" when getShow() is true.
        if (!item.getDependency().isNullOrEmpty() && item.getCategoryType()== "DefaultView") {
            val markerText = if (item.getShow()) "-" else "+"
            val menuTitle = StringBuilder().append(item.getTitle())
                .append(" ").append(markerText).toString()
            rootView.findViewById<TextView>(R.id.menu_content).text = menuTitle
            rootView.findViewById<TextView>(R.id.menu_content).setOnClickListener(
                DefaultViewClickListener(item, onUserActionListener)
            )
        } else {
            rootView.findViewById<TextView>(R.id.menu_content).text = item.getTitle()
            // A recycled holder may still carry the marker click of the row it showed before.
            rootView.findViewById<TextView>(R.id.menu_content).setOnClickListener(null)
        }
    }

    class SwitchCheckListener(
        private val listener: MenuListAdapter.MenuActionListener,
        private val menuItem: MenuItemModel
    ) : CompoundButton.OnCheckedChangeListener {

        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            // Programmatic changes, such as the one made in bind, arrive with the button not
            // pressed and are ignored.
            if (buttonView.isPressed) {
                listener.onSubOptionSwitched(menuItem, isChecked)
            }
        }
    }

    class DefaultViewClickListener(
        private val item: MenuItemModel,
        private val listener: MenuListAdapter.MenuActionListener
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            if (!item.getDependency().isNullOrEmpty()
                && item.getCategoryType() == "DefaultView"
            ) {
                // Reports the negation of the current show flag. The title marker changes only on
                // the next bind.
                listener.onSwitchChanged(item, !item.getShow())
            }
        }
    }
}
