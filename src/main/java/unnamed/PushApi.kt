/*
 * Declares one POST to "deviceId", resolved against the Retrofit base URL, sending the caller's
 * header map and a JSON body.
 */
package unnamed

import com.cybemex.discoverdailymi.data.request.PushDeviceIdConfig
import com.cybemex.discoverdailymi.data.response.BaseResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

interface PushApi {
    @POST("deviceId")
    fun registerDevice(@HeaderMap headers: Map<String, String>, @Body request: PushDeviceIdConfig): Call<BaseResponse>
}
