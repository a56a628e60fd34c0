package standin

import com.cybemex.discoverdailymi.BuildConfig
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in of the Engage service (the push SDK's server) on [StandInServer]; its base URL is the server's
 * root (the SDK sends everything to https). It keeps in memory what it is sent:
 * - POST /auth: checks the Basic credentials "appName:apiKey" against the key it was started with (the
 *   system property engage.apiKey, else the app's build key) and the Device-Instance-Id header; answers
 *   a bearer token it issues with its expiry, 401 for a wrong key.
 * - POST /users (a token it issued): keeps the device with its push token, user, state and event; a new
 *   anonymous user gets a user id; answers the status, the user id and the first in-app notification
 *   that [EngageInAppService] holds queued for the device (as inAppNotification), which is then no
 *   longer queued.
 * - PATCH /users/<userId>/devices/<deviceInstanceId> (a token it issued): records the event and the
 *   device active or inactive; 404 for a device it does not hold for that user.
 * Its tokens are the server's one token store: the other Engage services on the same server take a
 * request only when [State.accepts] its Authorization header.
 */
object EngageService {
    class Device(val deviceInstanceId: String, var userId: String, var pushToken: String?, var state: String?, var event: String?) {
        var active = true
    }

    /** What the service on one server holds. */
    class State(val apiKey: String) {
        /** Devices by their instance id. */
        val devices = ConcurrentHashMap<String, Device>()
        /** Issued tokens and their expiry. */
        val tokens = ConcurrentHashMap<String, Date>()

        /** Whether [authorization] is "Bearer <token>" with an unexpired token that this service issued. */
        fun accepts(authorization: String?): Boolean =
            authorization?.startsWith("Bearer ") == true && tokens[authorization.removePrefix("Bearer ")]?.after(Date()) == true
    }

    private val running = ConcurrentHashMap<StandInServer, State>()

    /** Every answer has a body: the JVM's HttpURLConnection gives Volley no error stream without one. */
    private const val ERROR = """{"success":false}"""

    fun of(server: StandInServer): State = running.getValue(server)

    fun register(server: StandInServer) {
        val state = State(System.getProperty("engage.apiKey") ?: BuildConfig.ENGAGE_API_KEY)
        running[server] = state
        server.context("/auth") { authenticate(state, it) }
        server.context("/users") { users(state, it) }
    }

    private fun authenticate(state: State, exchange: HttpExchange) {
        val credentials = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ")
            ?.let { runCatching { String(Base64.getDecoder().decode(it)) }.getOrNull() }
        when {
            exchange.requestMethod != "POST" -> StandInServer.send(exchange, 405, ERROR)
            credentials == null || !credentials.contains(':') || exchange.requestHeaders.getFirst("Device-Instance-Id") == null ->
                StandInServer.send(exchange, 400, ERROR)
            credentials.substringAfter(':') != state.apiKey -> StandInServer.send(exchange, 401, ERROR)
            else -> {
                val token = UUID.randomUUID().toString()
                val expiry = Date(System.currentTimeMillis() + 3_600_000)
                state.tokens[token] = expiry
                val answer = JsonObject()
                answer.addProperty("success", true)
                answer.addProperty("tokenType", "Bearer")
                answer.addProperty("token", token)
                answer.addProperty("expirationDate", utc().format(expiry))
                StandInServer.send(exchange, 200, answer.toString())
            }
        }
    }

    private fun users(state: State, exchange: HttpExchange) {
        if (!state.accepts(exchange.requestHeaders.getFirst("Authorization"))) return StandInServer.send(exchange, 401, ERROR)
        val body = runCatching { JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject }.getOrNull()
            ?: return StandInServer.send(exchange, 400, ERROR)
        val path = exchange.requestURI.path.removeSuffix("/").split('/').drop(2)
        when {
            exchange.requestMethod == "POST" && path.isEmpty() -> registerDevice(state, exchange, body)
            exchange.requestMethod == "PATCH" && path.size == 3 && path[1] == "devices" -> {
                val device = state.devices[path[2]]
                if (device == null || device.userId != path[0]) return StandInServer.send(exchange, 404, """{"statusCode":404}""")
                val active = body.get("active")?.asBoolean ?: return StandInServer.send(exchange, 400, ERROR)
                device.event = body.string("event")
                device.active = active
                StandInServer.send(exchange, 200, """{"statusCode":200}""")
            }
            else -> StandInServer.send(exchange, 404, ERROR)
        }
    }

    private fun registerDevice(state: State, exchange: HttpExchange, body: JsonObject) {
        val deviceInstanceId = body.string("deviceInstanceId") ?: return StandInServer.send(exchange, 400, ERROR)
        val userId = body.string("userId") ?: UUID.randomUUID().toString()
        val device = state.devices.getOrPut(deviceInstanceId) { Device(deviceInstanceId, userId, null, null, null) }
        device.userId = userId
        device.pushToken = body.string("pushToken")
        device.state = body.string("state")
        device.event = body.string("event")
        device.active = true
        val answer = JsonObject()
        answer.addProperty("status", "SUCCESS")
        answer.addProperty("userId", userId)
        EngageInAppService.next(deviceInstanceId)?.let { answer.add("inAppNotification", JsonParser.parseString(it.toString())) }
        StandInServer.send(exchange, 200, answer.toString())
    }

    private fun JsonObject.string(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    private fun utc() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
}
