package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Stand-in of the servers that the app talks to and that no machine here runs: the app's push-setting
 * service and the Engage service. One program on loopback with two listeners that share the same
 * handlers and state: plain http (the push-setting service's setting points at it) and TLS (the Engage
 * SDK accepts only https base URLs), with the self-signed certificate in standin.p12 (CN=localhost,
 * IP 127.0.0.1). Each service registers its paths in [contexts]; it keeps in memory what it is sent.
 *
 * Tests start it in-process on free ports with [start] and make their JVM trust its certificate with
 * [trustItsCertificate]. To run it by hand: see the README.
 */
class StandInServer private constructor(private val http: HttpServer, private val https: HttpsServer) {
    val httpUrl: String get() = "http://127.0.0.1:${http.address.port}"
    val httpsUrl: String get() = "https://127.0.0.1:${https.address.port}"

    /** Registers [handler] for [path] on both listeners. */
    fun context(path: String, handler: HttpHandler) {
        http.createContext(path, handler)
        https.createContext(path, handler)
    }

    fun stop() {
        http.stop(0)
        https.stop(0)
    }

    companion object {
        private const val PASSWORD = "standin"
        private val KEY_STORE = File("stubs/server/standin/standin.p12")

        /**
         * The services of the stand-in, each registering its paths on the server. The Engage service comes
         * first: the other Engage services take the tokens that its /auth issues (EngageService.State.accepts).
         */
        private val contexts: List<(StandInServer) -> Unit> = listOf(
            EngageService::register,
            PushSettingService::register,
            EngageInAppService::register,
            { EngageInstallService.register(it) },
            EngageEventService::register,
        )

        fun start(httpPort: Int = 0, httpsPort: Int = 0): StandInServer {
            val loopback = InetAddress.getLoopbackAddress()
            val http = HttpServer.create(InetSocketAddress(loopback, httpPort), 0)
            val https = HttpsServer.create(InetSocketAddress(loopback, httpsPort), 0)
            https.httpsConfigurator = HttpsConfigurator(sslContext())
            val server = StandInServer(http, https)
            contexts.forEach { it(server) }
            http.start()
            https.start()
            return server
        }

        /** Makes this JVM's default TLS clients trust the stand-in's certificate. */
        fun trustItsCertificate() {
            val context = sslContext()
            SSLContext.setDefault(context)
            HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        }

        private fun sslContext(): SSLContext {
            val keyStore = KeyStore.getInstance("PKCS12")
            FileInputStream(KEY_STORE).use { keyStore.load(it, PASSWORD.toCharArray()) }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keys.init(keyStore, PASSWORD.toCharArray())
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trust.init(keyStore)
            return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
        }

        fun send(exchange: HttpExchange, status: Int, body: String) {
            // The rest of the request first: answered unread (a refused token), the client's next request on
            // the same connection stalls. A handler that read it has closed it.
            runCatching { exchange.requestBody.readBytes() }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }

        /** Runs the stand-in until it is stopped: `StandInServer [httpPort [httpsPort]]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)?.toInt() ?: 8443)
            println("Stand-in server: ${server.httpUrl} and ${server.httpsUrl}")
        }
    }
}
