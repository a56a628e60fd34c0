/*
 * Groups a page heading with an ordered settings menu list and a string-keyed button lookup.
 */
package com.cybemex.discoverdailymi.data

import java.util.ArrayList
import java.util.HashMap

class PageMapModel {
    var heading: String? = null
    var settingsMenuItem = ArrayList<MenuItemModel>()
    var buttonMap  = HashMap<String, MenuItemModel>()
}
