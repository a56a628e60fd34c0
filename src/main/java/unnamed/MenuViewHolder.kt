/*
 * Binds one hamburger-menu row. It indents menu_content by nesting level, then treats the row as
 * either an expandable parent or a selectable leaf. Rows with a non-empty dependency show a "+" or
 * "-" marker and report the toggled expand flag through ExpandClickListener. Other rows show the
 * selector only when selected and report taps through SelectClickListener. Both branches set the
 * text, the selector visibility and the click listener, so a recycled holder keeps none of these
 * from its previous row.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybemex.discoverdailymi.R
import com.cybemex.discoverdailymi.data.MenuItemModel

class MenuViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {

    fun bind(menuItemModel: MenuItemModel, onUserActionListener: MenuAdapter.OnUserActionListener) {

        // New WRAP_CONTENT params replace the existing ones. Only the top, right and bottom
        // margins are copied, taken from the current params when they are margin params and 0
        // otherwise.
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        // Indent in pixels is 60 plus 30 per getNestingLevel() level. For example, level 2 gives 120,
        // and null gives 60.
        val start = 60 + (menuItemModel.getNestingLevel()?.times(30) ?: 0)
        params.setMargins(
            start,
            (rootView.findViewById<TextView>(R.id.menu_content).layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin?:0,
            (rootView.findViewById<TextView>(R.id.menu_content).layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin?:0,
            (rootView.findViewById<TextView>(R.id.menu_content).layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin?:0
        )

        rootView.findViewById<TextView>(R.id.menu_content).layoutParams = params


        if (!menuItemModel.getDependency().isNullOrEmpty()) {

            // Parent rows never show the selector, whatever isSelected() returns.
            rootView.findViewById<View>(R.id.menu_selector).visibility = View.INVISIBLE

            // "-" marks an expanded parent and "+" a collapsed one. For example, a collapsed
            // "Settings" shows as "Settings +".
            val expandedMarkerText = if (menuItemModel.isChildExpand()) "-" else "+"
            val menuTitle = StringBuilder().append(menuItemModel.getTitle()).append(" ").append(expandedMarkerText).toString()

            rootView.findViewById<TextView>(R.id.menu_content).text =
                menuTitle



            rootView.findViewById<TextView>(R.id.menu_content).setOnClickListener(
                ExpandClickListener(menuItemModel, onUserActionListener)
            )
        } else {
             rootView.findViewById<TextView>(R.id.menu_content).text = menuItemModel.getTitle()

            // INVISIBLE keeps the selector's layout space, which GONE would remove.
            if(menuItemModel.isSelected()){

                rootView.findViewById<View>(R.id.menu_selector).visibility = View.VISIBLE

            }else{

                rootView.findViewById<View>(R.id.menu_selector).visibility = View.INVISIBLE

            }
            rootView.findViewById<TextView>(R.id.menu_content).setOnClickListener(
                SelectClickListener(
                    onUserActionListener,
                    menuItemModel
                )
            )
        }
    }

    class SelectClickListener(
        private val listener: MenuAdapter.OnUserActionListener,
        private val menuItemModel: MenuItemModel
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            listener.onItemClick(menuItemModel)
        }
    }

    class ExpandClickListener(
        private val menuItemModel: MenuItemModel,
        private val listener: MenuAdapter.OnUserActionListener
    ) : View.OnClickListener {

        /**
         * Re-checks the dependency when clicked and reports the negation of the current expand
         * flag, so an expanded item reports false. The listener changes nothing itself, so the
         * marker updates only when the row is bound again.
         */
        override fun onClick(v: View) {
            if (!menuItemModel.getDependency().isNullOrEmpty()) {
                listener.onItemExpandChanged(menuItemModel, !menuItemModel.isChildExpand())
            }
        }
    }
}
