package standin

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in of the Engage service's delivery-receipt endpoint (the SDK's ChannelDefaults.HANDLER_2,
 * POST <base>/events): the SDK sends one event about a notification per request (Delivered, a
 * button's event, Deleted, Recalled...). It takes only requests whose Authorization header is
 * "Bearer <token>" of an unexpired token that [EngageService]'s /auth on the same server issued
 * (401 otherwise), keeps each well-formed event in [events] and answers {"statusCode":200}; a body
 * that is not a JSON object naming its event and transactionId gets 400.
 */
class EngageEventService(private val engage: EngageService.State) {
    /** The events received, in the order they came. */
    val events: MutableList<JSONObject> = CopyOnWriteArrayList()

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return StandInServer.send(exchange, 405, "")
        if (!engage.accepts(exchange.requestHeaders.getFirst("Authorization"))) {
            return StandInServer.send(exchange, 401, """{"statusCode":401}""")
        }
        val event = try {
            JSONObject(exchange.requestBody.bufferedReader().readText())
        } catch (e: Exception) {
            null
        }
        if (event == null || event.optString("event").isEmpty() || event.optString("transactionId").isEmpty()) {
            return StandInServer.send(exchange, 400, """{"statusCode":400}""")
        }
        events.add(event)
        StandInServer.send(exchange, 200, """{"statusCode":200}""")
    }

    companion object {
        private val services = Collections.synchronizedMap(WeakHashMap<StandInServer, EngageEventService>())

        /** Registers the endpoint on [server]; its entry in StandInServer.contexts. */
        fun register(server: StandInServer) {
            val service = EngageEventService(EngageService.of(server))
            services[server] = service
            server.context("/events", service::handle)
        }

        /** The service running on [server]. */
        fun of(server: StandInServer): EngageEventService = services.getValue(server)
    }
}
