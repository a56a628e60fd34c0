/*
 * Shows a settings menu in a RecyclerView, built from the page map of a SettingsViewModel shared
 * with the activity, and sends menu actions back to that view model. The adapter is created in one
 * of two places. onViewCreated creates it when a page map is already loaded; otherwise the
 * page-map observer registered in onCreateView creates it when the map arrives. After that, each
 * observer call replaces the list with the items, hiding sub-options whose show flag is false.
 * Because the view model is scoped to the activity, its state outlives this fragment's view.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybemex.discoverdailymi.R
import com.cybemex.discoverdailymi.data.MenuItemModel
import com.cybemex.discoverdailymi.data.PageMapModel
import com.cybemex.discoverdailymi.view.activities.BaseActivity

class SettingsFragment : Fragment(), MenuListAdapter.MenuActionListener {

    private var viewModel: SettingsViewModel? = null

    private var adapter: MenuListAdapter? = null

    override fun onSubOptionSwitched(menuItemModel: MenuItemModel, isChecked: Boolean) {
        Logger.debug("SettingsFragment", "${menuItemModel.title} ${menuItemModel.id} ${menuItemModel.parentId}")
        // TimeZoneType saves the chosen title and DefaultView marks the item selected. Any other
        // category toggles the item and, only when it is switched on, asks a BaseActivity host to
        // enable push notifications.
        if (menuItemModel.categoryType == "TimeZoneType") {
            viewModel?.saveSelectedTitle(menuItemModel)
        }
        else if (menuItemModel.categoryType == "DefaultView") {
            viewModel?.setItemSelected(menuItemModel, isChecked)
        }
        else {
            viewModel?.toggleMenuItem(menuItemModel, isChecked)
            if (isChecked)
                (activity as? BaseActivity)?.setPushNotificationEnabledFor()
        }
    }

    override fun onSwitchChanged(menuItemModel: MenuItemModel, isChecked: Boolean) {
        viewModel?.setDependentItemsShown(menuItemModel, isChecked)
    }

    override fun onItemClick(menuItemModel: MenuItemModel) {
        menuItemModel.pageType?.let { pageType ->
            val fragment = DialogLookupTable.getDialogClass(pageType)?.newInstance() as? OptinFragment
            activity?.let {
                val bundle = Bundle()
                bundle.putParcelable("MenuArgument", menuItemModel)
                fragment?.arguments = bundle
                fragment?.show(it.supportFragmentManager, "it")

                return
            }
        }
        activity?.onBackPressed()
        // The selection goes to the activity-scoped view model, so it outlives this fragment being
        // popped by the back press just before it.
        viewModel?.setSelectedMenuItem(menuItemModel)

    }

    override fun onStart() {
        super.onStart()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Scoping to requireActivity returns the same instance to every fragment of that activity.
        viewModel = ViewModelProviders.of(requireActivity()).get(SettingsViewModel::class.java)

        fun LiveData<PageMapModel>.observe(observer: (PageMapModel) -> Unit) {
            // LiveData delivers only once the view lifecycle is at least started, which is after
            // onViewCreated, so requireView is usable inside the callback.
            observe(viewLifecycleOwner, Observer<PageMapModel> {  x ->
                x?.let {observer(x)}
            })
        }

        // Sub-options with show false are hidden. A page map that arrives after onViewCreated
        // gets the list's adapter and the title here.
        viewModel?.getSettingsPageMap()?.observe {
            val list = requireView().findViewById<RecyclerView>(R.id.settings_recyclerview)
            // The adapter is created once; later page maps only replace its items through
            // setMenuItems.
            if (list.adapter == null) {
                adapter = MenuListAdapter(requireContext(), it.settingsMenuItem, this)
                list.adapter = adapter
                requireView().findViewById<TextView>(R.id.settings_title).text = it.heading
            }
            // For example, a sub-option with show=false is dropped, while a sub-option with
            // show=true and every non-sub-option are kept.
            adapter?.setMenuItems(ArrayList(it.settingsMenuItem.filter { !(it.isSubOption && !it.show)}))
        }
        return layoutInflater.inflate(R.layout.settings_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val linearLayoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        val settingsTitle = requireView().findViewById<TextView>(R.id.settings_title)
        // This may be null before the page map loads, leaving the title empty until the observer
        // sets it.
        val pageMapModel = viewModel?.getSettingsPageMap()?.value
        settingsTitle.text = pageMapModel?.heading
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.settings_recyclerview)
        recyclerView.layoutManager = linearLayoutManager
        // The adapter is created only if a page map is already loaded; otherwise the list has no
        // adapter until the page map observer creates it.
        viewModel?.getSettingsPageMap()?.value?.let {

            // This adapter is built from the unfiltered list. The observer then receives the same
            // value once the view starts and swaps in the filtered items.
            adapter = MenuListAdapter(requireContext(), it.settingsMenuItem, this)
            recyclerView.adapter = adapter
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
