/*
 * Wraps UserSettingData under a top-level "setting" JSON key.
 */
package com.cybemex.discoverdailymi.data.request

import com.google.gson.annotations.SerializedName

class UserSettingRequest {
    @SerializedName("setting")
    var setting: UserSettingData? = null

}
