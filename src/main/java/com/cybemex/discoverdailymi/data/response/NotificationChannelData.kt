/*
 * Per-channel notification payload with three optional message texts, each beside a Long brief id
 * from the JSON. Snake_case JSON keys map to camelCase properties, and a missing or null key
 * leaves the property null.
 */
package com.cybemex.discoverdailymi.data.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class NotificationChannelData {
    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("channel_brief_id")
    @Expose
    var channelBriefId: Long? = null

    @SerializedName("gtm_brief_id")
    @Expose
    var gtmBriefId: Long? = null

    @SerializedName("gtm_message")
    @Expose
    var gtmMessage: String? = null

    @SerializedName("opt_brief_id")
    @Expose
    var optBriefId: Long? = null

    @SerializedName("opt_message")
    @Expose
    var optMessage: String? = null
}
