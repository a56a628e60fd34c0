/*
 * Builds the settings page and the drawer menu from parsed screen content, edits their switch
 * rows, and keeps push registration in step with the notification switches. loadSettingsPage turns
 * the content's menu lists into one flat row list in _settingPageMap, applies the stored push
 * selection and default channel, and derives selectedPath; loadHamburgerMenu builds
 * _filteredPageMap from the hamburger page map picked by user category. The selection handlers
 * change row models inside the current page map and then assign the same object back to its
 * LiveData so observers redraw. Notification changes are stored as Gson JSON and then drive engage
 * register or deregister and push requests, whose results land in _response.
 */
package unnamed

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.cybemex.discoverdailymi.JarvisApplication
import com.cybemex.discoverdailymi.data.ContentParser
import com.cybemex.discoverdailymi.data.MenuItem
import com.cybemex.discoverdailymi.data.MenuItemList
import com.cybemex.discoverdailymi.data.MenuItemModel
import com.cybemex.discoverdailymi.data.PageMapModel
import com.cybemex.discoverdailymi.data.request.NotificationData
import com.cybemex.discoverdailymi.data.request.NotificationType
import com.cybemex.discoverdailymi.data.request.UserSettingData
import com.cybemex.discoverdailymi.data.request.UserSettingRequest
import com.cybemex.discoverdailymi.data.response.BaseResponse
import java.util.Locale

open class SettingsViewModel(appContext: Application) : BaseViewModel(appContext) {

    val storedEngageUserId = EngageUserLiveData(JarvisApplication.getInstance().getSharedPreferences())

    /**
     * Receives the results of pushRegister and pushDeregister; getBaseResponse and
     * getRegisterResponse both return this same LiveData.
     */
    private val _response = MutableLiveData<BaseResponse>()
    val response: MutableLiveData<BaseResponse>
        get() = _response


    /**
     * Set once at construction from ContentRepository; every loader reads its current value and
     * does nothing while that value is null.
     */
    private val _contentParser = ContentRepository.loadScreenContent(appContext)
    val contentParser: MutableLiveData<ContentParser>
        get() = _contentParser

    /**
     * Holds the flat settings row list; the selection methods change its rows in place and then
     * reassign it.
     */
    private val _settingPageMap = MutableLiveData<PageMapModel>()
    val settingPageMap : MutableLiveData<PageMapModel> get() = _settingPageMap

    /**
     * Drawer menu map; expandMenuItem replaces it with a model that carries only settingsMenuItem.
     */
    private val _filteredPageMap = MutableLiveData<PageMapModel>()
    val filteredPageMap : MutableLiveData<PageMapModel> get() = _filteredPageMap

    /**
     * A plain list, not LiveData, so callers must read it again after loadFooterItems.
     */
    val footerItemsList : ArrayList<MenuItemModel> = ArrayList()

    /**
     * Path segment such as "/news" or "/indirect", set by loadSettingsPage and
     * updateSettingsSelection; empty until one of them runs.
     */
    var selectedPath: String = String()

    private val _selectedItem = MutableLiveData<MenuItemModel>()
    val selectedItem : MutableLiveData<MenuItemModel> get() = _selectedItem

    // sends OFF to the push-setting service for the stored engage user
    fun requestPushDeregistration(){
        val engageUserId = EngageRegistration.getEngageUserId()

        // With no stored engage user id nothing is sent and _response keeps its previous value.
        if(!engageUserId.isNullOrBlank())
            ContentRepository.pushDeregister(engageUserId, _response)

    }

    /**
     * Counterpart of requestPushDeregistration for the ON state, with the same blank-id check.
     */
    fun requestPushRegistration() {
        val engageUserId = EngageRegistration.getEngageUserId()

        if(!engageUserId.isNullOrBlank())
            ContentRepository.pushRegister(engageUserId, _response)

    }

    // to check mode are in special mode or hamburger menu mode
    fun isSpecialMode(): Boolean {
        // Special mode is the external user's (userCategory 2).
        return JarvisApplication.getInstance().userCategory == 2
    }

    //load Footer items in models
    fun loadFooterItems(){

        // Cleared first so repeated calls do not duplicate footers; with no footer in the content
        // the list stays empty.
        footerItemsList.clear()

            contentParser.value?.page?.toolbarMenuItem?.footer?.let { footerList ->
                for (footer in footerList){
                    val footItems = footer.toMenuItemModel()
                    footerItemsList.add(footItems)
                }
            }
    }

    /* Load hamburger menu items
    */
    fun loadHamburgerMenu() {
        var model = PageMapModel()
        // Picks the hamburger page map key: userCategory 2 uses the stored default channel
        // lowercased with Locale.ROOT, others the pageType of the selected DefaultView row, or of
        // its parent when a sub-option is selected. It is null before the settings page has
        // loaded.
        val res =
            if (JarvisApplication.getInstance().userCategory == 2) AppUtils.appComponent.getUserDefaultChannel()?.toLowerCase(
                Locale.ROOT
            ) else _settingPageMap.value?.settingsMenuItem.findSelectedItem()?.pageType

        //data
        val dataMap = _contentParser.value?.pageMap?.hamburgerPageMapData?.get(res)

        // With no data for that key, the menu and button map stay empty and heading becomes null,
        // yet _filteredPageMap is still replaced.
        if (dataMap != null) {
            dataMap.settingsMenuItemList?.let {
                // true makes each top-level row list its options' ids as dependencies, which
                // expandMenuItem uses to show or hide them.
                addMenuItems(model.settingsMenuItem, it, true)
            }
        }

        if (dataMap != null) {
            dataMap.buttonMap?.let {
                // Each entry is converted into model.buttonMap under the same key.
                it.convertMenuItems(model.buttonMap)
            }
        }
        model.heading = dataMap?.heading
        _filteredPageMap.value = model
    }

    // load settings page items in models
    fun loadSettingsPage() {
        // Without pageMapData nothing changes, and _settingPageMap and selectedPath keep their
        // previous values.
        _contentParser.value?.pageMap?.pageMapData?.let {
            val model = PageMapModel()
            model.heading = it.heading
            //settings
            it.settingsMenuItemList?.let {
                // false means top-level rows get no option ids added here; only option rows get
                // their sub-option ids, in addSubMenuItems.
                addMenuItems(model.settingsMenuItem, it, false)

            }
                // Stored push selection is applied first, then the default view, which may remove
                // DefaultView rows in special mode; selectedPath is derived after both so it reads
                // the final state.
                model.settingsMenuItem.applyNotificationSettings()
                model.settingsMenuItem.applyDefaultViewSelection()
            // Called without the single-row flag, so a stored channel containing "indirect" gives
            // "/indirect" whatever the rows say.
            selectedPath = selectedChannelList(model.settingsMenuItem)

            _settingPageMap.value = model
        }
    }

    /**
     * For DefaultView switch rows; toggleMenuItem handles every other switch row.
     */
    fun setItemSelected(menuItemModel : MenuItemModel, isSelected : Boolean){
        updateSettingsSelection(menuItemModel, isSelected)
    }

    fun toggleMenuItem(menuItemModel: MenuItemModel, isItemSelected: Boolean) {
        updateMenuSelection(menuItemModel, isItemSelected)
    }

    fun selectItem(menuItemModel: MenuItemModel) {
        _selectedItem.value = menuItemModel
    }

    // shows or hides the dependent options of the item in a new filtered page map
    fun expandMenuItem(menuItemModel: MenuItemModel, isExpand: Boolean) {
        // Filled by collapseDependentOptions with every row of the drawer menu, in order, and then
        // becomes the whole new menu.
        val collapseList = ArrayList<MenuItemModel>()
        // collapseDependentOptions adds ids to the dependency list of the item it is given, so it
        // receives this clone rather than menuItemModel.
        val itemCopy = menuItemModel.clone()
        _filteredPageMap.value?.settingsMenuItem?.let { settings ->
            settings.collapseDependentOptions(itemCopy, collapseList, isExpand)
        }
        // A new model: heading and buttonMap of the previous drawer map are not copied over.
        val model = PageMapModel()
        model.settingsMenuItem = collapseList
        _filteredPageMap.value = model
    }

    fun selectOnlyItem(menuItemModel: MenuItemModel) {
        _filteredPageMap.value?.settingsMenuItem?.let { arrayList ->
            arrayList.filter {it == menuItemModel || it.isSelected}.apply {
                forEach {
                    if(menuItemModel.id == it.id){
                        //clear previous selection and add new select
                        it.isSelected = true
                    }else{
                        //clear previous selection
                        it.isSelected = false
                    }
                }                    }
        }
        // Same object reassigned so observers redraw after the in-place change.
        _filteredPageMap.value = filteredPageMap.value
    }

    fun updateSettingsSelection(menuItemModel: MenuItemModel, isItemSelected: Boolean){
        var rowSelectedCount = 0
        val currentMenuItemModel = _settingPageMap.value
        val menuIterator = currentMenuItemModel?.settingsMenuItem?.listIterator()
        // Counts selected switch rows sharing the tapped row's parent, taken before any change, so
        // it reflects the state before the tap.
        rowSelectedCount = currentMenuItemModel?.settingsMenuItem?.countSelectedSwitches(menuItemModel.parentId) ?: 0
        while (menuIterator?.hasNext() == true) {
            var current = menuIterator.next()
            // Only DefaultView switch rows are changed; every other row is left untouched.
            if (current.cellType == "CellWithSwitch" && current.categoryType == "DefaultView") {
                if(!menuItemModel.isSubOption){
                    // Reads as (switching on and current is a dependent) or current is the tapped
                    // row. Turning on row A with dependencies [B, C] selects A, B and C and
                    // deselects all other DefaultView rows; turning A off clears them all.
                    // isEnabled takes each row's isSubOption.
                    if (isItemSelected && menuItemModel.dependency?.contains(current.id) == true || menuItemModel.id == current.id) {
                        current.isSelected = isItemSelected
                        current.isEnabled = current.isSubOption
                    }
                    else {
                        current.isSelected = false
                        // isSelected was just set false, so isEnabled becomes true.
                        current.isEnabled =! current.isSelected
                    }
                }else{
                    if (menuItemModel.parentId == current.id) {
                        // The parent is selected only when switching on completes its dependency
                        // list: with 3 dependencies and 2 selected, 2 + 1 == 3 selects it.
                        // Switching off always clears it.
                        current.isSelected = isItemSelected && rowSelectedCount + 1 == current.dependency?.size
                    } else if (menuItemModel.id == current.id) {
                        // A count of 1 means the tapped row is its group's only selected one, so
                        // switching it off is refused and it stays selected.
                        if(!isItemSelected && rowSelectedCount - 1 == 0)
                            current.isSelected = true
                        else
                            current.isSelected = isItemSelected
                    } else {
                        // Rows of any other group are cleared and enabled, so selection stays
                        // within one parent's group.
                        if (menuItemModel.parentId != current.parentId) {
                            current.isSelected = false
                            current.isEnabled =! current.isSelected
                        }
                    }
                }

                // Writes back the same object already changed in place.
                menuIterator.set(current)
            }
        }

        //set value in model
        _settingPageMap.value = currentMenuItemModel

        //set selected path
        currentMenuItemModel?.let {
            // The single-row flag skips the "indirect" check, so the path comes from the rows
            // alone.
            it.settingsMenuItem?.let { settingsItem ->
                selectedPath = selectedChannelList(settingsItem, true)
            }
        }

    }

    fun updateMenuSelection(menuItemModel: MenuItemModel, isItemSelected: Boolean){
        var rowSelectedCount = 0

        val currentMenuItemModel = _settingPageMap.value
        val menuIterator = currentMenuItemModel?.settingsMenuItem?.listIterator()
        rowSelectedCount = currentMenuItemModel?.settingsMenuItem?.countSelectedSwitches(menuItemModel.parentId) ?: 0

        while (menuIterator?.hasNext() == true) {
            var current = menuIterator.next()
            // Mirror of updateSettingsSelection for the non-DefaultView switches, such as the
            // notification rows.
            if (current.cellType == "CellWithSwitch" && current.categoryType != "DefaultView") {
                if (menuItemModel.isSubOption){
                    // Switching off a sub-option while siblings stay selected changes only that
                    // row. Switching on, or off the last selected one, gives the row and its
                    // parent the new state: with two types on, turning one off keeps the parent
                    // on; turning off the last clears the parent too.
                    if(!isItemSelected && rowSelectedCount != 1){
                        if(current.id == menuItemModel.id){
                            current.isSelected = isItemSelected
                        }
                    }else{
                        if(current.id == menuItemModel.parentId || current.id == menuItemModel.id){
                            current.isSelected = isItemSelected
                        }
                    }
                }else{
                    // A top-level tap gives the new state to the row, its parent and every row
                    // listed in its dependency.
                    if(current.id == menuItemModel.parentId || current.id == menuItemModel.id || menuItemModel.dependency.contains(current.id))
                        current.isSelected = isItemSelected
                }
            }
        }

        // Saved after the loop so the stored JSON and the registration call see the new switch
        // states.
        saveNotificationSettings(menuItemModel, currentMenuItemModel)
        //set value in model
        _settingPageMap.value= currentMenuItemModel
    }


    private fun selectedChannelList(itemsList: ArrayList<MenuItemModel>, isMenuItemSingleRow: Boolean = false): String {
        if (!isMenuItemSingleRow) {
            var storedChannel = AppUtils.appComponent.getUserDefaultChannel()
            // The stored channel is compared ignoring case.
            if (storedChannel?.contains("indirect", true) == true) {
                return "/indirect"
            }
        }

        // A selected top-level DefaultView row wins: "News" gives "/news".
        val defaultView = itemsList.firstOrNull { it.isSelected && !it.isSubOption && it.categoryType == "DefaultView" }
        val defaultViewPath = defaultView?.displayName?.toLowerCase(Locale.US)

        return if (defaultViewPath != null) {
            "/$defaultViewPath"
        } else {
            val settingsList = itemsList.filter {
                it.isSelected == true && it.categoryType == "DefaultView"
            }

            // Otherwise the selected DefaultView names are lowercased and joined. For example,
            // "Sports" and "Local" give "sports-local", placed after the display name of the first
            // one's parent. With none selected the path is empty.
            val pathToAppend = settingsList.mapNotNull {
                it.displayName?.toLowerCase(Locale.US)
            }.joinToString("-")

            val parentItem = settingsList.firstOrNull()
            val parentPath = itemsList.firstOrNull { it.id == parentItem?.parentId }

            // Unlike the child names, the parent's displayName keeps its case, e.g.
            // "/Region/sports-local".
            if (parentPath == null) "" else "/${parentPath.displayName}/$pathToAppend"
        }
    }

    // save Notification settings
    fun saveNotificationSettings(menuItemModel: MenuItemModel, currentMenuItemModel: PageMapModel?) {
        var userSettingRequest = UserSettingRequest()
        var userSettingData = UserSettingData()
        // Both flags are stored false each time the selection is saved.
        userSettingData.isEngageRegistrationDone = false
        userSettingData.isApiCallSuccess = false
        var notificationData = NotificationData()
        // A sub-option is recorded through its parent row; if that parent is not in the current
        // map the method returns without storing or registering.
        val itemModel = if(menuItemModel.isSubOption){
            currentMenuItemModel?.let { item ->
                item.settingsMenuItem?.firstOrNull { it.id == menuItemModel.parentId }
            } ?: return
        } else menuItemModel

        // The on/off value is the row's state after updateMenuSelection.
        notificationData.isEnabled = itemModel.isSelected

        notificationData.id = itemModel.id
        currentMenuItemModel?.let {
            it.settingsMenuItem?.let { settings ->
                val menuList = ArrayList<MenuItemModel>()
                for (item in settings) {
                    val isPresent = itemModel.dependency.contains(item.id)
                    // Types are the selected switch rows in itemModel's dependency list; the cell
                    // type is compared ignoring case.
                    if (isPresent && item.isSelected && item.cellType.equals("CellWithSwitch", true)) {
                        menuList.add(item)
                    }
                }
                val typeList = ArrayList<NotificationType>()
                for (item in menuList) {
                    // Keeps id and title, the two fields applyNotificationSettings later matches
                    // rows on.
                    var type = NotificationType()
                    type.id = item.id
                    type.title = item.title
                    typeList.add(type)
                }
                notificationData.types = typeList
            }
        }

        userSettingData.notification = notificationData
        userSettingRequest.setting = userSettingData
        var dataJson = Gson().toJson(userSettingRequest)
        // Stored as a JSON string; applyNotificationSettings parses userPushSelection into the
        // same UserSettingRequest type.
        AppUtils.appComponent.setUserSelection(dataJson)
        // Registration follows the saved on/off state. Deregistering also calls requestPushDeregistration.
        // It runs once the choice is stored, which the sync after a first registration reads.
        setNotificationSelection(itemModel.isSelected)
    }

    fun setNotificationSelection(isEnable: Boolean) {
        // Only the on/off value reaches registration; the chosen types travel only in the stored
        // JSON.
        if (isEnable) EngageRegistration.register() else {
            EngageRegistration.deregister()
            requestPushDeregistration()
        }
        // Registering sends ON to the push-setting service, as deregistering sends OFF.
        if (isEnable) requestPushRegistration()
    }

    fun saveSelectedTitle(menuItemModel: MenuItemModel){
        val currentMenuItemModel = _settingPageMap.value

        // Stored lowercased with Locale.ROOT; the push registration below sends it.
        AppUtils.appComponent.setTimeZone(menuItemModel.title?.toLowerCase(Locale.ROOT))
       // Skipped like any push registration when no engage user id is stored.
       requestPushRegistration()

        currentMenuItemModel?.settingsMenuItem?.let {arrayList ->
            arrayList.filter {
                // Category matched ignoring case; the chosen time zone row becomes selected and
                // disabled, every other one cleared and enabled.
                it.categoryType.equals("TimeZoneType", true)
            }.forEach { item ->
                if (menuItemModel.id == item.id) {
                    item.isEnabled = false
                    item.isSelected = true
                } else {
                    item.isSelected = false
                    item.isEnabled = true
                }
            }
        }
        // Same object reassigned so observers redraw.
        _settingPageMap.value = currentMenuItemModel
    }

    private fun ArrayList<MenuItemModel>?.findSelectedItem(): MenuItemModel? {
        // First selected DefaultView row; for a sub-option its parent is returned instead, or null
        // if the parent is absent. A null list gives null.
        var res = this?.firstOrNull {
            it.isSelected == true && it.categoryType == "DefaultView"
        }
        res = if (res?.isSubOption == true) {
            this?.firstOrNull {
                it.id == res?.parentId
            }
        } else {
            res
        }
        return res
    }

    private fun Map<String, MenuItem>.convertMenuItems(
        toMap: HashMap<String, MenuItemModel>
    ) {
        for ((key, value) in this)
            // Existing keys in toMap are overwritten.
            toMap[key] = value.toMenuItemModel()
    }

    fun clearSelections(){
        _filteredPageMap.value?.settingsMenuItem?.let {item->
            item.filter {it.isSelected}.apply {forEach {it.isSelected = false  } }
        }
        _filteredPageMap.value = _filteredPageMap.value
    }

    fun ArrayList<MenuItemModel>?.countSelectedSwitches(id: Long?) : Int {
        // A null list gives 0; a null id matches rows whose parentId is also null.
        return this?.count {
            it.parentId == id &&
                    it.isSelected == true &&
                    it.cellType == "CellWithSwitch"
        } ?: 0
    }

    private fun ArrayList<MenuItemModel>.applyNotificationSettings() {
        AppUtils.appComponent.userPushSelection?.let { userPushSelection ->
            if (userPushSelection.isNotBlank()) {
                try {
                    val userSelectionRequestData =
                        Gson().fromJson(userPushSelection, UserSettingRequest::class.java)
                    userSelectionRequestData.setting?.notification?.let { notification ->
                        if (notification.isEnabled) {
                            val menuIterator = this.listIterator()
                            while (menuIterator.hasNext()) {
                                var menuItemModel = menuIterator.next()
                                // DefaultView rows are left to applyDefaultViewSelection.
                                if(menuItemModel.categoryType == "DefaultView")
                                    continue
                                if (menuItemModel.categoryType == "Notification") {
                                    menuItemModel.isSelected = notification.isEnabled
                                    menuIterator.set(menuItemModel)
                                } else {
                                    notification.types.forEach {
                                        // A row matches a stored type only when the ids are equal
                                        // and the titles match ignoring case.
                                        if (it.id == menuItemModel.id && it.title.equals(menuItemModel.title, true)) {
                                            menuItemModel.isSelected = true
                                            menuIterator.set(menuItemModel)
                                        }
                                    }
                                    // Notifications stored as enabled with no types switches on
                                    // every NotificationType row.
                                    if (notification.types.size == 0 && notification.isEnabled && menuItemModel.categoryType == "NotificationType") {
                                        menuItemModel.isSelected = true
                                        menuIterator.set(menuItemModel)
                                    }
                                }
                            }
                        }
                    }
                } catch (ex: Exception) {
                    // A parse failure is logged and the rows keep their content states.
                    Logger.error("BaseViewModel", "Error parsing json from storage" + ex.message)
                }
            }
        }
    }

    // check default view and dependent items
    fun ArrayList<MenuItemModel>.applyDefaultViewSelection() {
        AppUtils.appComponent.getUserDefaultChannel()?.let { userDefaultChannel ->
            if (userDefaultChannel.isNotBlank()) {
                if(isSpecialMode()){
                    // Special mode drops every DefaultView row, so no channel choice is listed.
                    this.removeAll { it.categoryType == "DefaultView" }
                }else{
                val menuIterator = this.listIterator()
                while (menuIterator.hasNext()) {
                    val currentMenuItemModel = menuIterator.next()
                    if ((currentMenuItemModel.categoryType == "DefaultView")) {
                        // Case-insensitive substring match on the title: stored "sports" matches
                        // "Sports News". A sub-option that fails takes its parent's result, so all
                        // children of a matching parent are selected; non-matching rows are
                        // cleared.
                        var res = currentMenuItemModel.title?.contains(userDefaultChannel, true)
                                ?: false
                        if (!res && currentMenuItemModel.isSubOption) {
                            val parentItem =
                                this.firstOrNull { it.id == currentMenuItemModel.parentId }
                            res = parentItem?.title?.contains(userDefaultChannel, true) ?: false
                        }
                        when (res) {
                            true -> {
                                currentMenuItemModel.isSelected = true
                                menuIterator.set(currentMenuItemModel)
                            }
                            else -> {
                                if (currentMenuItemModel.isSelected == true) {
                                    currentMenuItemModel.isSelected = false
                                    menuIterator.set(currentMenuItemModel)
                                }
                            }
                        }
                    }
                }
                }
            }
        }
    }

    fun setDependentItemVisibility(menuItemModel: MenuItemModel, show: Boolean) {
        val currentMenuItemModel = _settingPageMap.value
        // Only items with dependencies change visibility; the map is reassigned either way.
        if (!menuItemModel.dependency.isNullOrEmpty()) {

            val menuIterator = currentMenuItemModel?.settingsMenuItem?.listIterator()
            while (menuIterator?.hasNext() == true) {
                var current = menuIterator.next()
                // Visibility changes for DefaultView switch rows that are the item itself or
                // listed in its dependency.
                if (current.cellType == "CellWithSwitch" && current.categoryType == "DefaultView" &&
                    (menuItemModel.dependency.contains(current.id) || menuItemModel.id == current.id)) {
                        current.show = show
                }

            }
        }

        _settingPageMap.value = currentMenuItemModel
    }

    // re-apply the default view selection
    fun refreshSettingsSelection() {
        _settingPageMap.value?.let {
            it.settingsMenuItem.applyDefaultViewSelection()
            // Rows were changed in place, so the same object is reassigned to notify observers.
            _settingPageMap.value = _settingPageMap.value
        }
    }

    fun addMenuItems(menuRows: ArrayList<MenuItemModel>, topItems: List<MenuItemList>, isHamburgerMenu: Boolean) {
        // Flattens depth first: top T with options O1 (sub-option S1) and O2 gives rows T, O1, S1,
        // O2 at nesting levels 0, 1, 2, 1.
        for (topItem in topItems) {
            val menuItemModel = topItem.toMenuItemModel()
            menuItemModel.nestingLevel = 0

            if (isHamburgerMenu) {
                // In drawer mode the top row depends on its options' ids; null ids are skipped.
                menuItemModel.dependency.addAll(topItem.options?.mapNotNull { it.id } ?: emptyList())

            }
            menuRows.add(menuItemModel)
            topItem.options?.let { arrayList ->
                if (topItem.id != null) {
                    // Options are added only under a top item with an id, and first-level options
                    // get isSubOption false.
                    addSubMenuItems(menuRows, arrayList, menuItemModel, false)
                }
            }
        }
    }

    fun ArrayList<MenuItemModel>.collapseDependentOptions(item: MenuItemModel, collapseList: ArrayList<MenuItemModel>, show: Boolean) {
        // Items without dependencies leave collapseList untouched.
        if (!item.dependency.isNullOrEmpty()) {
            val menuIterator = this.listIterator()
            while (menuIterator.hasNext()) {
                val current = menuIterator.next()
                when {
                    // On collapse, a dependent's own dependencies are added to item's list, so
                    // grandchildren, which follow their parent in the flat list, are hidden when
                    // reached. Expanding shows only direct dependents: collapsing T hides O1 and
                    // S1, expanding T shows O1 while S1 stays hidden.
                    item.dependency.contains(current.id) -> {
                        if (!current.dependency.isNullOrEmpty() && !show) {
                            item.dependency.addAll(current.dependency)
                            current.isChildExpand = show
                        }
                        current.show = show
                    }
                    item.id == current.id -> {
                        // The item's own row records whether its children are open.
                        current.isChildExpand = show
                    }
                }
                // Every row is added, changed or not, so collapseList holds the whole menu.
                collapseList.add(current)
            }
        }
    }

    fun addSubMenuItems(menuRows: ArrayList<MenuItemModel>, subItems: List<MenuItem>, model: MenuItemModel, isNestedOption: Boolean) {
        for (subItem in subItems) {
            val menuItemModel = subItem.toMenuItemModel()
            menuItemModel.parentId = model.id
            // A row's dependency lists the ids of its sub-options, skipping null ids.
            menuItemModel.dependency?.addAll(subItem.subOptions?.mapNotNull { it.id } ?: emptyList())
            // New rows are visible only if their parent was expanded when built.
            menuItemModel.show = model.isChildExpand
            // One deeper than the parent; null when the parent's level is null.
            menuItemModel.nestingLevel = model.nestingLevel?.plus(1)
            menuItemModel.isSubOption = isNestedOption
            menuRows.add(menuItemModel)
            subItem.subOptions?.let { subList ->
                if(subItem.id != null){
                // Deeper levels are added only under an item with an id and are marked as
                // sub-options.
                addSubMenuItems(menuRows, subList, menuItemModel, true) }
            }
        }
    }

    fun MenuItem.toMenuItemModel(): MenuItemModel {
        return MenuItemModel(this)
    }

    /**
     * Pending deep link page type; getDeepLink exposes it and markDeepLinkHandled blanks it.
     */
    private val _deepLink = MutableLiveData<String>()

    /**
     * Receives the settings page map after each changeChannel.
     */
    private val _channelChange = MutableLiveData<PageMapModel?>()

    private val _pushSettingsResponse = MutableLiveData<String>()

    // The names the screens use for the members above.
    fun getContent(): MutableLiveData<ContentParser> = contentParser
    fun getBaseResponse(): MutableLiveData<BaseResponse> = response
    /**
     * Same LiveData as getBaseResponse.
     */
    fun getRegisterResponse(): MutableLiveData<BaseResponse> = response
    fun getPageMap(): MutableLiveData<PageMapModel> = filteredPageMap
    fun getSettingsPageMap(): MutableLiveData<PageMapModel> = settingPageMap
    fun getSelectedMenuItem(): MutableLiveData<MenuItemModel> = selectedItem
    fun setSelectedMenuItem(menuItemModel: MenuItemModel) = selectItem(menuItemModel)
    fun getBottomMenuItems(): ArrayList<MenuItemModel> = footerItemsList
    /**
     * Returns the value at call time; later selection changes are not reflected in it.
     */
    fun getChannelSegment(): String = selectedPath
    fun setItemExpanded(menuItemModel: MenuItemModel, isExpand: Boolean) = expandMenuItem(menuItemModel, isExpand)
    fun selectMenuItem(menuItemModel: MenuItemModel) = selectOnlyItem(menuItemModel)
    fun resetSelection() = clearSelections()
    fun setDependentItemsShown(menuItemModel: MenuItemModel, show: Boolean) = setDependentItemVisibility(menuItemModel, show)
    /**
     * Builds a new drawer map from the content each call.
     */
    fun refreshPageMap() = loadHamburgerMenu()
    fun prepareMenuItems() = loadSettingsPage()
    fun prepareButtonMap() = loadFooterItems()
    /**
     * True for userCategory 2.
     */
    fun isChangeChannelHidden(): Boolean = isSpecialMode()

    /** A deep link page type waiting to be opened; blank once handled. */
    fun getDeepLink(): MutableLiveData<String> = _deepLink

    /** Opens the drawer item whose page type is the waiting deep link. */
    fun handleDeepLink() {
        val pageType = _deepLink.value
        // The value is read before it is cleared; if no drawer row has that page type, or the
        // value is null, the link is still cleared and nothing is selected.
        markDeepLinkHandled()
        _filteredPageMap.value?.settingsMenuItem?.firstOrNull { it.pageType == pageType }?.let { selectItem(it) }
    }

    fun markDeepLinkHandled() {
        _deepLink.value = ""
    }

    /** Publishes the page map of the new channel after changeChannel. */
    fun getChannelChange(): MutableLiveData<PageMapModel?> = _channelChange

    /** Stores the channel that the item names and applies it to the settings and the drawer. */
    fun changeChannel(menuItemModel: MenuItemModel) {
        // Stored first so loadSettingsPage's default view match and path read the new channel;
        // without loaded content _channelChange gets the old map.
        AppUtils.appComponent.setUserDefaultChannel(menuItemModel.pageType)
        loadSettingsPage()
        _channelChange.value = _settingPageMap.value
    }

    /** Tells the push-setting service that this device no longer wants notifications. */
    fun signOut() {
        // Sends OFF only; engage registration and the stored selection are left as they are.
        requestPushDeregistration()
    }

    /** The push settings JSON last stored from a web page. */
    fun getPushSettingsResponse(): MutableLiveData<String> = _pushSettingsResponse

    /** Applies the stored push settings to the settings page. */
    fun onPushSettingsReceived() {
        // Rebuilds the whole settings page, replacing _settingPageMap with a new model that has
        // the stored selection applied.
        loadSettingsPage()
    }

    companion object

}
