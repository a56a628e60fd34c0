package com.cybemex.discoverdailymi.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One entry of the screen content: a drawer, footer, settings or button item. Nested entries are in
 * subOptions.
 */
open class MenuItem {
    @SerializedName("id")
    @Expose
    var id: Long? = null
    @SerializedName("title")
    @Expose
    var title: String? = null
    @SerializedName("displayName")
    @Expose
    var displayName: String? = null
    @SerializedName("categoryType")
    @Expose
    var categoryType: String? = null
    @SerializedName("cellType")
    @Expose
    var cellType: String? = null
    @SerializedName("pageType")
    @Expose
    var pageType: String? = null
    @SerializedName("action")
    @Expose
    var action: String? = null
    @SerializedName("url")
    @Expose
    var url: String? = null
    @SerializedName("icon")
    @Expose
    var icon: String? = null
    @SerializedName("isDefaultChannel")
    @Expose
    var isDefaultChannel: Boolean = false
    @SerializedName("isChannelSpecific")
    @Expose
    var isChannelSpecific: Boolean = false
    @SerializedName("isCloseIcon")
    @Expose
    var isCloseIcon: Boolean = false
    @SerializedName("popUp")
    @Expose
    var menuItemPopUpModel: MenuItemPopUpModel? = null
    @SerializedName("subOptions")
    @Expose
    var subOptions: List<MenuItem>? = null
}
