/*
 * Gson maps the JSON "header" and "footer" arrays into two MenuItem lists, either of which stays
 * null when its key is absent.
 */
package com.cybemex.discoverdailymi.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class ToolbarMenuItem {
    @SerializedName("footer")
    @Expose
    var footer: ArrayList<MenuItem>? = null

    @SerializedName("header")
    @Expose
    var header: ArrayList<MenuItem>? = null
}
