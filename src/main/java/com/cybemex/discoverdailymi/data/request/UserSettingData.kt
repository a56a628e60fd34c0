/*
 * Gson body for user settings: timezone, channel, nested NotificationData and two status flags.
 */
package com.cybemex.discoverdailymi.data.request

import com.google.gson.annotations.SerializedName

class UserSettingData {
    @SerializedName("timeZone")
    var timeZone: String? = null

    /**
     * The JSON key is "defaultChannel", but Kotlin code reads it as channel.
     */
    @SerializedName("defaultChannel")
    var channel: String? = null

    @SerializedName("notification")
    var notification: NotificationData? = null

    /**
     * Both flags start as true, so they stay true when the JSON omits them.
     */
    @SerializedName("isApiCallSuccess")
    var isApiCallSuccess: Boolean = true

    @SerializedName("isEngageRegistrationDone")
    var isEngageRegistrationDone: Boolean = true
}
