package com.cybemex.discoverdailymi.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A top-level settings or drawer row; its options become the rows below it.
 */
class MenuItemList : MenuItem() {
    @SerializedName("options")
    @Expose
    var options: List<MenuItem>? = null
}
