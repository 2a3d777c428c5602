// Stand-in for the trading platform's server: a plain JDK HTTP server on 127.0.0.1 that answers the app's API v1
// (/v1/...) and v2 (/v2/...) calls and the side hosts the app fetches (see Pages.kt) from an in-memory State seeded
// from seed.json, plus the ticker websocket on its own port (TickerSocket).
package standin.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class StandInServer(private val port: Int = 0) {
    val state = State(JsonParser.parseString(File(System.getProperty("standin.seed") ?: "stubs/server/seed.json").readText()).asJsonObject)
    private val routes = Api(state).routes + Pages(state).routes
    private var http: HttpServer? = null
    private var ticker: TickerSocket? = null

    val baseUrl: String get() = "http://127.0.0.1:${http!!.address.port}"

    /** The ticker websocket ("wss://public-ws.tickerfeed.example/" in the app). */
    val wsUrl: String get() = "ws://127.0.0.1:${ticker!!.port}/"

    fun start(): StandInServer {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        ticker = TickerSocket(state).also { it.start() }
        return this
    }

    fun stop() {
        http?.stop(0)
        ticker?.stop()
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            synchronized(state) { dispatch(exchange) }
        } catch (e: Exception) {
            Reply.fail(500, e.toString())
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        reply.location?.let { exchange.responseHeaders.add("Location", it) }
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.rawPath
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }
            .associate { it.substringBefore("=").decoded() to it.substringAfter("=", "").decoded() }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).let { if (it.isJsonObject) it.asJsonObject else JsonObject() }
        val route = routes.firstOrNull { it.method == exchange.requestMethod && it.pattern.matches(path) }
            ?: return Reply.fail(404, "No endpoint ${exchange.requestMethod} $path")
        val call = Call(route.pattern.matchEntire(path)!!.groupValues.drop(1).map { it.decoded() }, query, body, exchange.requestHeaders)
        if (route.auth) {
            val headers = exchange.requestHeaders
            val token = headers.getFirst("access-token") ?: headers.getFirst("Authorization")?.removePrefix("Bearer ")
            val session = token?.let { state.sessions[it] } ?: return Reply.fail(401, "Invalid authentication token", 1001)
            call.session = session
            call.user = state.user(session.userId) ?: return Reply.fail(401, "Invalid authentication token", 1001)
        }
        return route.handler(call)
    }

    private fun String.decoded(): String = URLDecoder.decode(this, "UTF-8")
}

class Reply(val status: Int, val body: ByteArray, val type: String = "application/json", val location: String? = null) {
    companion object {
        internal val gson: Gson = GsonBuilder().create()

        fun json(value: Any?, status: Int = 200) = Reply(status, gson.toJson(value).toByteArray())

        /** {"data": value}, the v1 answer the SDK reads. */
        fun data(value: Any?) = json(JsonObject().apply { add("data", gson.toJsonTree(value)) })

        /** The answer of an action: HopperCommonMessageResponse with the text as data and message. */
        fun done(message: String) = json(JsonObject().put("data", message).put("message", message))

        fun fail(status: Int, message: String, error: Int = status, code: Int? = null) =
            json(JsonObject().apply { addProperty("error", error); addProperty("status", status); addProperty("message", message); addProperty("code", code) }, status)

        fun html(title: String, text: String) =
            Reply(200, "<html><head><title>$title</title></head><body><h1>$title</h1><p>$text</p></body></html>".toByteArray(), "text/html; charset=utf-8")
    }
}

class Call(val params: List<String>, val query: Map<String, String>, val body: JsonObject, val headers: Headers) {
    lateinit var session: Session
    lateinit var user: JsonObject

    operator fun get(index: Int): String = params[index]

    /** A body value as text (objects and arrays as their JSON), null when absent. */
    fun text(key: String): String? = body.get(key)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
}

class Route(val method: String, path: String, val auth: Boolean, val handler: Call.() -> Reply) {
    val pattern = Regex(path.replace("{}", "([^/]+)"))
}

internal class Routes {
    val list = ArrayList<Route>()

    fun get(path: String, auth: Boolean = true, handler: Call.() -> Reply) = list.add(Route("GET", path, auth, handler))

    fun post(path: String, auth: Boolean = true, handler: Call.() -> Reply) = list.add(Route("POST", path, auth, handler))
}
