package app.explore

import com.altatix.client.Json
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.databind.JsonNode
import kotlin.test.assertEquals

/** The start's server, in-process on port 0 over a temporary data folder, and calls to it. */
class ServerFixture(settings: Settings = Settings()) : AutoCloseable {
    val dataDir: Path = Files.createTempDirectory("testpilot-data")
    val backend = Backend(settings.copy(dataDir = dataDir, port = 0))
    val server: HttpServer = HttpApi(routes(backend)).start(0)
    private val http = HttpClient.newHttpClient()
    val port: Int get() = server.address.port

    class Answer(val code: Int, val text: String) {
        val json: JsonNode get() = Json.mapper.readTree(text)
    }

    fun call(method: String, path: String, body: Any? = null): Answer {
        val publisher = body?.let { HttpRequest.BodyPublishers.ofString(it as? String ?: Json.write(it)) }
            ?: HttpRequest.BodyPublishers.noBody()
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:${server.address.port}${HttpApi.PREFIX}$path"))
            .method(method, publisher).build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        return Answer(response.statusCode(), response.body())
    }

    /** Adds the project of [folder] (its subfolder [path]) with [targets] set up; its id. */
    fun project(folder: Path, vararg targets: Map<String, Any?>, name: String = "Shop", path: String = ""): String {
        val project = call("POST", "projects?parent=${encode(folder)}", mapOf("name" to name, "path" to path)).json["id"].asString()
        assertEquals(200, call("PUT", "setup/$project", mapOf("targets" to targets.toList())).code)
        return project
    }

    /** The [project]'s latest scan once it is no longer starting or scanning, waiting up to [seconds]. */
    fun endedScan(project: String, seconds: Int = 60): JsonNode {
        repeat(seconds * 20) {
            val scan = call("GET", "scans/$project").json
            if (scan["state"].asString() !in setOf("starting", "scanning")) return scan
            Thread.sleep(50)
        }
        error("The scan did not end.")
    }

    override fun close() {
        server.stop(0)
        backend.close()
        dataDir.toFile().deleteRecursively()
    }
}

fun encode(value: Any): String = URLEncoder.encode(value.toString(), Charsets.UTF_8)

/** The app under test answers [text] with [code]: HTML when it starts with "<", else JSON. */
fun HttpExchange.answer(text: String, code: Int = 200) {
    responseHeaders.add("Content-Type", if (text.startsWith("<")) "text/html" else "application/json")
    val bytes = text.toByteArray()
    sendResponseHeaders(code, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}
