/*
 * Gson shape for one notification setting: an optional id, its NotificationType entries and an
 * "enabled" flag.
 */
package com.cybemex.discoverdailymi.data.request

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class NotificationData {
    @SerializedName("id")
    var id: Long? = null

    @SerializedName("types")
    var types: List<NotificationType> = ArrayList()

    /**
     * Read in Kotlin as isEnabled, and false when the JSON omits it.
     */
    @SerializedName("enabled")
    var isEnabled = false
}
