package standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in of the Engage service's install tracking, part of [StandInServer]:
 * - POST /installs (the SDK's ChannelDefaults.APP_INSTALL_URL): keeps each install or update report.
 *   When the report's referrer is one that a smart link of this service led to, the answer carries
 *   that smart link and its transaction id (and the sharing user as referrerUserId when the link
 *   has one).
 * - POST /smartlinks/clicks (ChannelDefaults.trackingUrl): keeps each smart-link click.
 * Both want an "Authorization: Bearer <token>" header with an unexpired token that [EngageService]'s
 * /auth on the same server issued (401 otherwise) and the fields the SDK always sends (400 without);
 * the SDK reads success from the body's statusCode.
 * The smart links it knows are added with [addSmartLink], keyed by the install referrer that the
 * link's store URL hands to the Play Store.
 */
class EngageInstallService private constructor(private val engage: EngageService.State) {
    /** The install and update reports, as sent. */
    val installs: MutableList<JsonObject> = CopyOnWriteArrayList()

    /** The smart-link clicks, as sent. */
    val clicks: MutableList<JsonObject> = CopyOnWriteArrayList()

    private val smartLinks = ConcurrentHashMap<String, JsonObject>()

    /** Makes [link] (the SDK's SmartLink JSON) the one that installs with [referrer] came from. */
    fun addSmartLink(referrer: String, link: String) {
        smartLinks[referrer] = JsonParser.parseString(link).asJsonObject
    }

    private fun install(exchange: HttpExchange) {
        val report = read(exchange, "deviceInstanceId", "transactionId", "installType", "appVersion") ?: return
        installs.add(report)
        val answer = JsonObject().apply { addProperty("statusCode", 200) }
        val link = report.get("referrer")?.takeIf { it.isJsonPrimitive }?.let { smartLinks[it.asString] }
        if (link != null) {
            answer.add("smartLink", link)
            answer.add("transactionId", link.get("transactionId"))
            link.get("userId")?.takeIf { it.isJsonPrimitive && it.asString.isNotEmpty() }
                ?.let { answer.add("referrerUserId", it) }
        }
        StandInServer.send(exchange, 200, answer.toString())
    }

    private fun click(exchange: HttpExchange) {
        val click = read(exchange, "deviceInstanceId", "smartLinkUrl", "channel", "action", "clickDate") ?: return
        clicks.add(click)
        StandInServer.send(exchange, 200, JsonObject().apply { addProperty("statusCode", 200) }.toString())
    }

    /** The JSON body when the request is a POST with a token and the [required] fields; else answers. */
    private fun read(exchange: HttpExchange, vararg required: String): JsonObject? {
        if (exchange.requestMethod != "POST") {
            StandInServer.send(exchange, 405, "")
            return null
        }
        if (!engage.accepts(exchange.requestHeaders.getFirst("Authorization"))) {
            StandInServer.send(exchange, 401, """{"statusCode":401}""")
            return null
        }
        val body = try {
            JsonParser.parseString(exchange.requestBody.use { String(it.readBytes()) }).asJsonObject
        } catch (e: RuntimeException) {
            null
        }
        if (body == null || required.any { body.get(it) == null || body.get(it).isJsonNull }) {
            StandInServer.send(exchange, 400, "")
            return null
        }
        return body
    }

    companion object {
        private val services = ConcurrentHashMap<StandInServer, EngageInstallService>()

        /** Registers the endpoints on [server]; one line in StandInServer's contexts. */
        fun register(server: StandInServer) {
            val service = EngageInstallService(EngageService.of(server))
            services[server] = service
            server.context("/installs") { service.install(it) }
            server.context("/smartlinks/clicks") { service.click(it) }
        }

        /** The service's state on [server]. */
        fun of(server: StandInServer): EngageInstallService = services.getValue(server)
    }
}
