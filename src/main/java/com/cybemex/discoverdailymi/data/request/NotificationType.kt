/*
 * Gson pair of an optional numeric id and a title for one notification type.
 */
package com.cybemex.discoverdailymi.data.request

import com.google.gson.annotations.SerializedName

class NotificationType {
    @SerializedName("id")
    var id: Long? = null

    @SerializedName("title")
    var title: String? = null
}
