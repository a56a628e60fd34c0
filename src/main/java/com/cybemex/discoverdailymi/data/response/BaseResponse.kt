/*
 * Generic reply carrying a code and a message.
 */
package com.cybemex.discoverdailymi.data.response

import com.google.gson.annotations.SerializedName

class BaseResponse {
    /**
     * The JSON "code" value lands in the property named data.
     */
    @SerializedName("code")
    var data: String? = null

    @SerializedName("message")
    var message: String? = null
}
