/*
 * Innermost level of the PeopleSoft response, holding title, notification, channel and wag as
 * strings.
 */
package com.cybemex.discoverdailymi.data.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PeopleSoftMap {
    @SerializedName("title")
    @Expose
    var title: String? = null

    @SerializedName("notification")
    @Expose
    var notification: String? = null

    @SerializedName("channel")
    @Expose
    var channel: String? = null

    @SerializedName("wag")
    @Expose
    var wag: String? = null

    /**
     * Leaves out title; each null field prints as "null", so notification null and channel "x"
     * yield "notification: null \nchannel: x \nwag: …".
     */
    override fun toString(): String {
        return "notification: " + notification + " " +
                "\n" + "channel: " + channel + " " +
                "\n" + "wag: " + wag
    }
}
