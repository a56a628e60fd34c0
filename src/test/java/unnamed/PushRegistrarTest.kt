/*
 * Robolectric tests run SettingsViewModel and PushRegistrar against PushServiceStandIn's local
 * server. They check the LiveData response, the entry in PushSettingService.registrations and the
 * isApiCallSuccess flag of the stored user selection. Setup must touch the server first so that
 * PushRegistrar's client is built on its URL. Replies arrive on the main looper, so awaitValue
 * idles it while polling for up to 10 seconds.
 */
package unnamed

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.cybemex.discoverdailymi.data.request.UserSettingRequest
import com.cybemex.discoverdailymi.data.response.BaseResponse
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.PushSettingService
import standin.PushSettingService.Registration
import java.lang.reflect.Proxy
import java.util.UUID
import okhttp3.OkHttpClient
import retrofit2.Retrofit

@RunWith(RobolectricTestRunner::class)
class PushRegistrarTest {
    /**
     * A fresh random id per test instance, so no entry under this key in the shared registrations
     * map can come from another test.
     */
    private val deviceId = UUID.randomUUID().toString()

    @Before
    fun storeTheSettings() {
        // Reading the property runs PushServiceStandIn's initializer, which starts the server and
        // sets its URL before PushRegistrar builds its client.
        PushServiceStandIn.server
        AppUtils.appComponent.setEngageUser(deviceId)
        AppUtils.appComponent.setSessionToken("session-1")
        AppUtils.appComponent.setTimeZone("central")
        AppUtils.appComponent.setWeekAtAGlance("3")
        // Each test starts with isApiCallSuccess false; the failure test sets it true, so finding
        // false afterwards shows that the failed call wrote it.
        storeSelection(apiCallSuccess = false)
    }

    @Test
    fun registerSendsTheStoredSettingsAndRecordsSuccess() {
        val viewModel = SettingsViewModel(RuntimeEnvironment.getApplication())

        viewModel.requestPushRegistration()

        assertEquals("1001", awaitValue(viewModel.response).data)
        // The stored week-at-a-glance string "3" arrives as the number 3.
        assertEquals(Registration(deviceId, "ON", "central", 3), PushSettingService.registrations[deviceId])
    }

    @Test
    fun deregisterSendsOff() {
        val viewModel = SettingsViewModel(RuntimeEnvironment.getApplication())

        viewModel.requestPushDeregistration()

        assertEquals("1002", awaitValue(viewModel.response).data)
        assertEquals("OFF", PushSettingService.registrations[deviceId]?.notification)
    }

    @Test
    fun failureMarksTheSettingNotSuccessfulAndNoUserIdSendsNothing() {
        storeSelection(apiCallSuccess = true)
        val withoutUserId = SettingsViewModel(RuntimeEnvironment.getApplication())
        AppUtils.appComponent.setEngageUser("")
        withoutUserId.requestPushRegistration()
        AppUtils.appComponent.setEngageUser(deviceId)
        val viewModel = SettingsViewModel(RuntimeEnvironment.getApplication())

        // whileStopped shuts the server down, so the registration fails to connect; awaiting
        // inside the block handles the failure before the server restarts, and the failure still
        // posts a non-null response.
        PushServiceStandIn.whileStopped {
            viewModel.requestPushRegistration()
            awaitValue(viewModel.response)
        }

        assertFalse(storedSelection().setting!!.isApiCallSuccess)
        assertNull(withoutUserId.response.value)
        assertNull(PushSettingService.registrations[""])
    }

    @Test
    fun aRegistrationTheServiceRejectsIsNeitherKeptNorRecorded() {
        AppUtils.appComponent.setSessionToken("")
        val response = MutableLiveData<BaseResponse>()

        PushRegistrar.pushRegister(deviceId, response)
        val deadline = System.currentTimeMillis() + 10_000
        // Waits for the failure log, then idles the main looper once so that any posted callback
        // has run before response is checked.
        while (ShadowLog.getLogsForTag("pushRegister failure").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("401", ShadowLog.getLogsForTag("pushRegister failure").single().msg.take(3))
        assertNull(response.value)
        assertNull(PushSettingService.registrations[deviceId])
        assertFalse(storedSelection().setting!!.isApiCallSuccess)
    }

    @Test
    fun theServiceHostIsPinnedToTheCertificatePins() {
        // A by-lazy property of an object keeps its Lazy in a static field with the $delegate
        // suffix, hence get(null); value forces the service to be created.
        val service = (PushRegistrar::class.java.getDeclaredField("webservice\$delegate").apply { isAccessible = true }.get(null) as Lazy<*>).value!!
        // Retrofit.create returns a java.lang.reflect.Proxy whose invocation handler holds the
        // Retrofit in a field found here by type.
        val handler = Proxy.getInvocationHandler(service)
        val retrofit = handler.javaClass.declaredFields.first { it.type == Retrofit::class.java }.apply { isAccessible = true }.get(handler) as Retrofit
        val pinner = (retrofit.callFactory() as OkHttpClient).certificatePinner()
        val findMatchingPins = pinner.javaClass.getDeclaredMethod("findMatchingPins", String::class.java).apply { isAccessible = true }

        assertEquals(CertificatePins.PIN_HASHES.toList(), (findMatchingPins.invoke(pinner, "service.example") as List<*>).map { it.toString() })
    }

    private fun storeSelection(apiCallSuccess: Boolean) = AppUtils.appComponent.setUserSelection(
        "{\"setting\":{\"notification\":{\"enabled\":true},\"isApiCallSuccess\":$apiCallSuccess}}"
    )

    private fun storedSelection() = Gson().fromJson(AppUtils.appComponent.userPushSelection, UserSettingRequest::class.java)

    private fun <T> awaitValue(live: LiveData<T>): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (live.value == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return live.value!!
    }
}
