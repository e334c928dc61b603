package app.explore

import com.altatix.client.Json
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking
import tools.jackson.core.JacksonException

/** One route: a method, a path under [HttpApi.PREFIX] with `{name}` segments, and what answers it. */
class Route(val method: String, path: String, val handle: suspend (Call) -> Any?) {
    private val parts = path.trim('/').split('/')

    fun match(method: String, segments: List<String>): Map<String, String>? {
        if (method != this.method || segments.size != parts.size) return null
        val params = mutableMapOf<String, String>()
        parts.zip(segments).forEach { (part, segment) ->
            if (part.startsWith("{")) params[part.trim('{', '}')] = segment else if (part != segment) return null
        }
        return params
    }
}

/** A request as a route sees it: its path parameters, query and JSON body. */
class Call(private val exchange: HttpExchange, private val params: Map<String, String>) {
    private val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.isNotEmpty() }
        .associate { it.substringBefore('=').decoded() to it.substringAfter('=', "").decoded() }

    fun path(name: String): String = params.getValue(name)

    fun query(name: String): String? = query[name]

    /** The JSON body as [type]; a body that is not valid JSON for it is a 400. */
    fun <T> body(type: Class<T>): T =
        try {
            Json.mapper.readValue(exchange.requestBody, type)
        } catch (e: JacksonException) {
            throw TestRunException(400, "The body is not valid JSON: ${e.originalMessage}")
        }
}

/**
 * The HTTP API on loopback. A route's answer is sent as JSON; Unit as 204, null as 404, a [Flow]
 * as `text/event-stream` (one `data:` line of JSON a value), a [Path] as the file.
 */
class HttpApi(private val routes: List<Route>) {

    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext(PREFIX) { exchange -> exchange.use(::handle) }
        server.start()
        return server
    }

    private fun handle(exchange: HttpExchange) {
        val segments = exchange.requestURI.rawPath.removePrefix(PREFIX).trim('/').split('/').map { it.decoded() }
        try {
            val (route, params) = routes.firstNotNullOfOrNull { route ->
                route.match(exchange.requestMethod, segments)?.let { route to it }
            } ?: throw TestRunException(404, "There is no route ${exchange.requestMethod} ${exchange.requestURI.path}.")
            runBlocking { respond(exchange, route.handle(Call(exchange, params))) }
        } catch (e: TestRunException) {
            send(exchange, e.code, mapOf("error" to e.message))
        } catch (e: UserFacingError) {
            send(exchange, 503, mapOf("code" to e.code, "error" to e.message))
        } catch (e: IOException) {
            // The client went away, as one watching a stream does when it is done.
        } catch (e: Exception) {
            send(exchange, 500, mapOf("error" to (e.message ?: e.toString())))
        }
    }

    private suspend fun respond(exchange: HttpExchange, value: Any?) {
        when (value) {
            Unit -> exchange.sendResponseHeaders(204, -1)
            null -> throw TestRunException(404, "Not found.")
            is Flow<*> -> {
                exchange.responseHeaders.add("Content-Type", "text/event-stream")
                exchange.sendResponseHeaders(200, 0)
                value.collect { item ->
                    exchange.responseBody.write("data: ${Json.write(item ?: Unit)}\n\n".toByteArray())
                    exchange.responseBody.flush()
                }
            }
            is Path -> {
                val type = if (value.toString().endsWith(".jpg")) "image/jpeg" else "application/octet-stream"
                exchange.responseHeaders.add("Content-Type", type)
                exchange.sendResponseHeaders(200, Files.size(value))
                Files.copy(value, exchange.responseBody)
            }
            else -> send(exchange, 200, value)
        }
    }

    private fun send(exchange: HttpExchange, code: Int, value: Any) {
        val bytes = Json.write(value).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        const val PREFIX = "/api/testpilot/"
    }
}

private fun String.decoded(): String = URLDecoder.decode(this, Charsets.UTF_8)
