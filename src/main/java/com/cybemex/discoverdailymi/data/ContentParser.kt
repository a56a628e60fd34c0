package com.cybemex.discoverdailymi.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The screen content (raw/screen_content): the toolbar items of the page, the settings page and the
 * drawer pages, keyed by channel.
 */
class ContentParser {
    @SerializedName("page")
    @Expose
    var page: Page? = null
    @SerializedName("pageMap")
    @Expose
    var pageMap: PageMap? = null

    class Page {
        @SerializedName("toolbarMenuItem")
        @Expose
        var toolbarMenuItem: ToolbarMenuItem? = null
    }

    class PageMap {
        @SerializedName("pageMapData")
        @Expose
        var pageMapData: PageMapData? = null
        @SerializedName("hamburgerPageMapData")
        @Expose
        var hamburgerPageMapData: Map<String, PageMapData>? = null
    }

    class PageMapData {
        @SerializedName("heading")
        @Expose
        var heading: String? = null
        @SerializedName("settingsMenuItemList")
        @Expose
        var settingsMenuItemList: List<MenuItemList>? = null
        @SerializedName("buttonMap")
        @Expose
        var buttonMap: Map<String, MenuItem>? = null
    }
}
