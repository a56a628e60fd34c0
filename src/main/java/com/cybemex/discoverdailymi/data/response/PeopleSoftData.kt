/*
 * Top level of a nested Gson response: a return code, message and type, with responseData wrapping
 * PeopleSoftResponse, which in turn wraps PeopleSoftMap.
 */
package com.cybemex.discoverdailymi.data.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PeopleSoftData {
    @SerializedName("returnCode")
    @Expose
    var returnCode: String? = null

    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("type")
    @Expose
    var type: String? = null

    @SerializedName("responseData")
    @Expose
    var responseData: PeopleSoftResponseData? = null

    /**
     * Leaves out type; a null responseData prints as the text "null", since Kotlin's toString on a
     * null receiver returns it instead of throwing.
     */
    override fun toString(): String {
        return "returnCode: " + returnCode + " " +
                "\n " + "message: " + message + " " +
                "\n " + responseData.toString()
    }
}
