/*
 * Middle level of the PeopleSoft chain, holding the "map" object.
 */
package com.cybemex.discoverdailymi.data.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PeopleSoftResponse {
    @SerializedName("map")
    @Expose
    var map: PeopleSoftMap? = null

    /**
     * Prints just the map, or "null" when it is missing.
     */
    override fun toString(): String {
        return map.toString()
    }
}
