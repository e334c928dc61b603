package app.explore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpHeaders
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.Executors

/**
 * The HTTP client of the app's API at [origin], for the engineer's api_get and api_head. A
 * signed-in call carries the headers [options] gives at the time of the call (the kept sign-in,
 * which may change while the scan runs); [notice] is told each call, as "METHOD path".
 */
class ApiClient(
    private val origin: String,
    private val options: suspend () -> Map<String, String>,
    private val notice: suspend (String) -> Unit,
) {
    private val executor = Executors.newCachedThreadPool()
    private val client = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .executor(executor)
        .build()

    /** One answer: its [status], its [body], its headers and how long it took. */
    class Response(val status: Int, val body: ByteArray, private val headers: HttpHeaders, val elapsedMs: Long) {
        /** The first value of the header [name] (any case), or null. */
        fun headerValue(name: String): String? = headers.firstValue(name).orElse(null)
    }

    /** Sends [method] to [path] (from /, query included), with the sign-in when [signedIn]. */
    suspend fun request(method: String, path: String, signedIn: Boolean): Response {
        val uri = try {
            URI.create(origin.trimEnd('/') + "/" + path.removePrefix("/"))
        } catch (e: IllegalArgumentException) {
            throw ToolError("$path is not a path of the API: ${e.message}")
        }
        val builder = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofSeconds(30))
            .method(method, HttpRequest.BodyPublishers.noBody())
        if (signedIn) options().forEach { (name, value) -> builder.header(name, value) }
        notice("$method $path")
        val started = System.nanoTime()
        val response = try {
            // The blocking send runs on the IO pool; cancelling the coroutine interrupts it.
            runInterruptible(Dispatchers.IO) { client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray()) }
        } catch (e: IOException) {
            throw ToolError("$method $path did not reach the API at $origin: ${e.message ?: e::class.simpleName}")
        }
        return Response(response.statusCode(), response.body(), response.headers(), (System.nanoTime() - started) / 1_000_000)
    }

    /** Stops the client's threads; the scan calls it when it ends. */
    fun close() {
        executor.shutdownNow()
    }
}
