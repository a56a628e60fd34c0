/*
 * Wraps PeopleSoftResponse under the JSON "response" key.
 */
package com.cybemex.discoverdailymi.data.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PeopleSoftResponseData {
    @SerializedName("response")
    @Expose
    var response: PeopleSoftResponse? = null

    /**
     * Delegates to the response text, giving "null" when response is absent, so PeopleSoftData
     * prints the whole chain.
     */
    override fun toString(): String {
        return response.toString()
    }
}
