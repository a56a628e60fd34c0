/*
 * Sends a user's push on/off choice to a remote service and reports the outcome through the
 * caller's LiveData. pushRegister and pushDeregister build the same PushDeviceIdConfig, differing
 * only in "ON" or "OFF", enqueue it on one lazily built Retrofit client and return the LiveData at
 * once, its value set later in the callback. Both share a header map whose Cookie each call
 * overwrites. Every network failure goes through buildErrorResponse, which also marks the stored
 * push selection as not successful.
 */
package unnamed

import android.content.Context
import com.cybemex.discoverdailymi.BuildConfig
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.cybemex.discoverdailymi.JarvisApplication
import com.cybemex.discoverdailymi.R
import com.cybemex.discoverdailymi.data.ContentParser
import com.cybemex.discoverdailymi.data.request.PushDeviceIdConfig
import com.cybemex.discoverdailymi.data.request.UserSettingRequest
import com.cybemex.discoverdailymi.data.response.BaseResponse
import java.net.ProtocolException
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The view models reach the push-setting service and the screen content through this name.
 */
typealias ContentRepository = PushRegistrar

/**
 * Registers or deregisters this device for push. Results reach the caller through the
 * MutableLiveData passed in, which is returned as LiveData.
 */
object PushRegistrar {
    /**
     * Reused by every request: the lazy initializer adds the fixed entries once and each call
     * rewrites Cookie before using the client.
     */
    private val headers = HashMap<String, String>()

    private val webservice: PushApi? by lazy {
        headers["Content-Type"] = "application/json"
        headers["USER_ID"] = "YOUR_USER_ID"
        headers["USER_PASS"] = "YOUR_USER_PASS"
        // CertificatePinner matches host patterns, so encodeHost has to turn this URL into a
        // hostname pattern for the pins to apply.
        val hostPatternName = AppUtils.instance.encodeHost("https://service.example/api/")
        // Pin the service host to the configured certificate hashes
        val pinnerBuilder = CertificatePinner.Builder()
        // Each PIN_HASHES entry needs the "sha256/" or "sha1/" prefix OkHttp expects; a
        // certificate chain matching none of them fails the handshake.
        pinnerBuilder.add(hostPatternName, *BuildConfig.PIN_HASHES)
        val certificatePinner = pinnerBuilder.build()
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.certificatePinner(certificatePinner)
        val okHttpClient = clientBuilder.build()

        val gson = GsonBuilder().setLenient().create()
        val restBuilder = Retrofit.Builder()
        // Retrofit requires the base URL to end in "/" so that "deviceId" resolves beneath the api
        // path; a push.service.url system property overrides the default.
        restBuilder.baseUrl(System.getProperty("push.service.url", "https://service.example/api/"))
        restBuilder.client(okHttpClient)
        restBuilder.addConverterFactory(GsonConverterFactory.create(gson))
        restBuilder.build().create(PushApi::class.java)
    }

    /**
     * The returned LiveData is data itself, unchanged until the enqueued callback runs; Retrofit
     * delivers callbacks on the Android main thread, which setValue requires.
     */
    fun pushRegister(userId: String, data: MutableLiveData<BaseResponse>): LiveData<BaseResponse> {
        Logger.error("pushRegister Json", userId)
        val timezone = AppUtils.instance.appComponent.timeZone
        // A missing or non-numeric stored value, e.g. "abc", falls back to 2.
        val weekAtGlance = AppUtils.instance.appComponent.weekAtAGlance?.toIntOrNull()
                ?: 2
        val pushDeviceIdConfig = PushDeviceIdConfig(userId, "ON", timezone, weekAtGlance)
        // String concatenation turns a null token into the literal text "SMSESSION=null".
        headers["Cookie"] = "SMSESSION=" + JarvisApplication.instance.sessionToken

        val call = PushRegistrar.webservice?.registerDevice(headers, pushDeviceIdConfig)
        Logger.error("pushRegister Json", call?.request()?.body()?.toString())
        Logger.error("pushRegister Json", Gson().toJson(pushDeviceIdConfig))
        call?.enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                // Only 2xx responses update data; any other status is logged and leaves both data
                // and the stored selection untouched.
                if (response.isSuccessful) {
                    val baseResponse = response.body() ?: BaseResponse()
                    data.setValue(baseResponse.apply {
                        this.data = "1001"
                    })
                    Logger.debug("pushRegister success", "${data.value?.data.toString()}${call.request()}")
                } else {
                    Logger.debug("pushRegister failure", "${response.code().toString()}${call.request()}")
                }
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                Logger.error("pushRegister failure", "t.cause : " + t.cause + "t.message : " + t.message + call.request())
                data.setValue(buildErrorResponse(t))
            }
        })
        return data
    }

    fun pushDeregister(userId: String, data: MutableLiveData<BaseResponse>): LiveData<BaseResponse> {
        Logger.error("pushDeregister Json", userId)
        val timezone = AppUtils.instance.appComponent.timeZone
        val weekAtGlance = AppUtils.instance.appComponent.weekAtAGlance?.toIntOrNull()
                ?: 2
        val pushDeviceIdConfig = PushDeviceIdConfig(userId, "OFF", timezone, weekAtGlance)
        headers["Cookie"] = "SMSESSION=" + JarvisApplication.instance.sessionToken

        val call = PushRegistrar.webservice?.registerDevice(headers, pushDeviceIdConfig)
        Logger.error("pushDeregister Json", call?.request()?.body()?.toString())
        Logger.error("pushDeregister Json", Gson().toJson(pushDeviceIdConfig))

        call?.enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                // No isSuccessful check here: every HTTP response, error statuses included, is
                // reported with "1002".
                val baseResponse = response.body() ?: BaseResponse()
                data.setValue(baseResponse.apply {
                    this.data = "1002"
                })
                Logger.debug("pushDeregister Success", "${data.value?.data.toString()}${call.request()}")
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                data.setValue(buildErrorResponse(t))
                Logger.error("pushDeregister failure", "t.cause : " + t.cause + "t.message : " + t.message + call.request())
            }
        })
        return data
    }

    /**
     * Round-trips the stored selection JSON through UserSettingRequest to clear isApiCallSuccess;
     * fields the class does not declare are dropped when it is written back.
     */
    fun markSettingNotSuccessful() {
        val setting = Gson().fromJson(AppUtils.instance.appComponent.userPushSelection, UserSettingRequest::class.java)
        setting?.setting?.isApiCallSuccess = false
        AppUtils.instance.appComponent.setUserSelection(Gson().toJson(setting))
    }

    /**
     * Runs synchronously: reads and parses the raw resource on the calling thread, and setValue
     * requires that thread to be the main one.
     */
    fun loadScreenContent(context: Context): MutableLiveData<ContentParser> {
        val data: MutableLiveData<ContentParser> = MutableLiveData()
        val content = AppUtils.instance.readRawResource(context, R.raw.screen_content)
        data.setValue(Gson().fromJson<ContentParser>(content, ContentParser::class.java))
        return data
    }

    /**
     * Only JsonSyntaxException and ProtocolException set "901"; other throwables, e.g. a socket
     * timeout or a pin mismatch, return a BaseResponse with data at its default. Every path marks
     * the setting unsuccessful.
     */
    fun buildErrorResponse(e: Throwable?): BaseResponse {
        val baseResponse = BaseResponse()
        when (e) {
            is JsonSyntaxException,
            is ProtocolException -> baseResponse.data = "901"
        }
        markSettingNotSuccessful()
        return baseResponse
    }
}
