/*
 * Maps a JSON object keyed by channel name into five NotificationChannelData fields, one per key:
 * care, fios, indirect, retail and telesales. A key missing from the JSON leaves its field null,
 * so callers must check each channel before use.
 */
package com.cybemex.discoverdailymi.data.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class EngageNotificationData {
    @SerializedName("care")
    @Expose
    var care: NotificationChannelData? = null

    @SerializedName("fios")
    @Expose
    var fios: NotificationChannelData? = null

    @SerializedName("indirect")
    @Expose
    var indirect: NotificationChannelData? = null

    @SerializedName("retail")
    @Expose
    var retail: NotificationChannelData? = null

    @SerializedName("telesales")
    @Expose
    var telesales: NotificationChannelData? = null

}
