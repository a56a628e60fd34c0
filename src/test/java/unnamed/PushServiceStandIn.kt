package unnamed

import retrofit2.Retrofit
import standin.StandInServer
import java.net.URI

/**
 * The push-setting stand-in for the tests that reach PushRegistrar, one per Robolectric sandbox: PushRegistrar
 * builds its client once, on the URL that the setting "push.service.url" names then, so tests touch [server]
 * before their first call.
 */
object PushServiceStandIn {
    var server: StandInServer = StandInServer.start()
        private set

    init {
        System.setProperty("push.service.url", "${server.httpUrl}/api/")
        // On Android, Retrofit hands its callbacks to the main thread, where PushRegistrar sets its LiveData. It
        // tells Android by the VM's name, which Robolectric leaves as the JVM's: its platform is chosen once.
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        Retrofit.Builder()
        System.setProperty("java.vm.name", vm)
    }

    /** Runs [block] while the service cannot be reached, then starts it again on its port. */
    fun whileStopped(block: () -> Unit) {
        val port = URI(server.httpUrl).port
        server.stop()
        try {
            block()
        } finally {
            server = StandInServer.start(httpPort = port)
        }
    }
}
