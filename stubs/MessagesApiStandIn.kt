/*
 * Stand-in for the AI messages API (a server these machines can't reach): an HTTP server on
 * loopback that takes POST /v1/messages with the headers and JSON body AiChat sends. A request
 * whose x-api-key is not its own key gets 401; any other gets 200 and a JSON body with a content
 * array, whose text it builds from the request: how many messages came, and the last one's text.
 *
 * The app reaches it through the system property elbemex.api.url (http://127.0.0.1:PORT/v1/messages).
 * Alone: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.MessagesApiStandInKt -Dexec.args="8089 KEY"
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class MessagesApiStandIn(private val key: String, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/v1/messages"

    init {
        server.createContext("/v1/messages") { ex ->
            val (code, body) = when {
                ex.requestMethod != "POST" -> 405 to JSONObject().put("error", "method")
                ex.requestHeaders.getFirst("x-api-key") != key -> 401 to JSONObject().put("error", "key")
                else -> {
                    val messages = JSONObject(ex.requestBody.reader().readText()).getJSONArray("messages")
                    val last = messages.getJSONObject(messages.length() - 1).getString("content")
                    200 to JSONObject().put("content", JSONArray()
                        .put(JSONObject().put("type", "text").put("text", "Сообщений: ${messages.length()}. Последнее:\n$last")))
                }
            }
            val bytes = body.toString().toByteArray()
            ex.responseHeaders.add("content-type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)
}

fun main(args: Array<String>) {
    val api = MessagesApiStandIn(args.getOrElse(1) { "stand-in-key" }, args.getOrElse(0) { "8089" }.toInt()).start()
    println("messages API stand-in at ${api.url}")
}
