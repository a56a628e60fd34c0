package standin

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in of the Engage service's in-app notification polling (ChannelDefaults.POLLING_URL,
 * POST <base>/inapp/poll) and of the in-app images the notifications point at (GET
 * <base>/inapp/images/<name>). It keeps the in-app notifications queued for each device instance,
 * the polling settings it hands out and the images it was given. A poll must carry an
 * "Authorization: Bearer <token>" header with an unexpired token that [EngageService]'s /auth on
 * the same server issued (401 otherwise) and the SDK's request JSON (deviceInstanceId, os,
 * locale...); it is recorded and answered with the polling settings and the notifications queued
 * for that device, which are then no longer queued. A registration takes the first of them ([next]).
 */
object EngageInAppService {
    const val POLL_PATH = "/inapp/poll"
    const val IMAGE_PATH = "/inapp/images/"

    /** In-app notifications (the JSON the SDK parses) waiting for each device instance id. */
    val queued = ConcurrentHashMap<String, MutableList<JSONObject>>()
    /** The bodies of the polls received, oldest first. */
    val polls = CopyOnWriteArrayList<JSONObject>()
    val images = ConcurrentHashMap<String, ByteArray>()

    @Volatile var pollingEnabled = true
    /** Seconds between polls. */
    @Volatile var pollingInterval = 259200
    /** Seconds the next poll is put off; negative for none. */
    @Volatile var pollingDelay = -1

    fun queue(deviceInstanceId: String, notification: JSONObject) {
        queued.getOrPut(deviceInstanceId) { CopyOnWriteArrayList() }.add(notification)
    }

    /** The first notification queued for [deviceInstanceId], which is then no longer queued; null for none. */
    fun next(deviceInstanceId: String): JSONObject? = queued[deviceInstanceId]?.removeFirstOrNull()

    fun clear() {
        queued.clear()
        polls.clear()
        images.clear()
        pollingEnabled = true
        pollingInterval = 259200
        pollingDelay = -1
    }

    fun register(server: StandInServer) {
        val engage = EngageService.of(server)
        server.context(POLL_PATH) { poll(engage, it) }
        server.context(IMAGE_PATH) { image(it) }
    }

    private fun poll(engage: EngageService.State, exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return StandInServer.send(exchange, 405, "")
        if (!engage.accepts(exchange.requestHeaders.getFirst("Authorization"))) return StandInServer.send(exchange, 401, """{"statusCode":401}""")
        val body = try {
            JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        } catch (e: Exception) {
            return StandInServer.send(exchange, 400, "")
        }
        val deviceInstanceId = body.optString("deviceInstanceId")
        if (deviceInstanceId.isEmpty() || body.optString("os").isEmpty()) {
            return StandInServer.send(exchange, 400, "")
        }
        polls.add(body)
        val notifications = JSONArray()
        queued.remove(deviceInstanceId)?.forEach { notifications.put(it) }
        val answer = JSONObject()
            .put("statusCode", 200)
            .put("statusMessage", "OK")
            .put("pollingEnabled", pollingEnabled)
            .put("pollingInterval", pollingInterval)
            .put("pollingDelay", pollingDelay)
            .put("inAppNotifications", notifications)
        StandInServer.send(exchange, 200, answer.toString())
    }

    private fun image(exchange: HttpExchange) {
        val bytes = images[exchange.requestURI.path.removePrefix(IMAGE_PATH)]
        if (exchange.requestMethod != "GET" || bytes == null) return StandInServer.send(exchange, 404, "")
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }
}
