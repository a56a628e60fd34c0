package unnamed

import com.cybemex.discoverdailymi.data.request.PushDeviceIdConfig
import com.cybemex.discoverdailymi.data.response.BaseResponse

/**
 * Registration and deregistration both use registerDevice. Only the "ON"/"OFF" value in the
 * request body tells them apart.
 */
interface PushApi {
    @w30("deviceId")
    fun registerDevice(@s30 headers: Map<String, String>, @k30 request: PushDeviceIdConfig): l20<BaseResponse>
}
