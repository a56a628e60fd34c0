package standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in of the app's push-setting service (POST {base}/api/deviceId, reached by PushRegistrar): checks the
 * headers the client sends (JSON content type, the client's USER_ID / USER_PASS, an SMSESSION cookie), keeps
 * each device's registration in memory and answers the BaseResponse JSON {code, message}. A malformed body
 * gets a 400 answer and changes nothing.
 */
object PushSettingService {
    /** The credentials the app sends in its USER_ID and USER_PASS headers. */
    const val USER_ID = "YOUR_USER_ID"
    const val USER_PASS = "YOUR_USER_PASS"

    data class Registration(val deviceId: String, val notification: String, val timezone: String, val weekAtAGlance: Int)

    /** The registrations received, by deviceId. */
    val registrations = ConcurrentHashMap<String, Registration>()

    fun register(server: StandInServer) {
        server.context("/api/deviceId") { exchange ->
            val (status, message) = handle(exchange)
            StandInServer.send(exchange, status, "{\"code\":\"$status\",\"message\":\"$message\"}")
        }
    }

    private fun handle(exchange: HttpExchange): Pair<Int, String> {
        if (exchange.requestURI.path != "/api/deviceId") return 404 to "not found"
        if (exchange.requestMethod != "POST") return 405 to "POST only"
        val headers = exchange.requestHeaders
        if (headers.getFirst("Content-Type")?.startsWith("application/json") != true) return 415 to "JSON only"
        if (headers.getFirst("USER_ID") != USER_ID || headers.getFirst("USER_PASS") != USER_PASS) {
            return 401 to "unknown client"
        }
        val session = headers["Cookie"].orEmpty().flatMap { it.split(";") }.map { it.trim() }
            .firstOrNull { it.startsWith("SMSESSION=") }?.removePrefix("SMSESSION=")
        if (session.isNullOrBlank()) return 401 to "no session"
        val registration = try {
            val body = JsonParser.parseString(exchange.requestBody.reader().readText()) as JsonObject
            Registration(
                body.get("deviceId").asString,
                body.get("notification").asString.takeIf { it == "ON" || it == "OFF" }!!,
                body.get("timezone").asString,
                body.get("weekAtAGlance").asString.toInt()
            )
        } catch (e: Exception) {
            return 400 to "malformed body"
        }
        registrations[registration.deviceId] = registration
        return 200 to if (registration.notification == "ON") "registered" else "deregistered"
    }
}
