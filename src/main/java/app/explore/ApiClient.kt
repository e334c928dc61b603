package app.explore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.io.IOException
import java.net.URI

/**
 * The HTTP client of the app's API at [origin], for the engineer's api_get and api_head: a
 * signed-in call goes through the session [signedIn] makes (the kept sign-in of the scan), any
 * other through the one [anonymous] makes. Each session is made on first use and closed with the
 * client.
 */
class ApiClient(
    private val origin: String,
    signedIn: () -> HttpSession,
    anonymous: () -> HttpSession,
) {
    private val signed = lazy(signedIn)
    private val unsigned = lazy(anonymous)

    /** One answer: its [status], its [body], its headers and how long it took. */
    class Response(val status: Int, val body: ByteArray, private val headers: Map<String, String>, val elapsedMs: Long) {
        /** The value of the header [name] (any case), or null. */
        fun headerValue(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
    }

    /** Sends [method] to [path] (from /, query included), with the sign-in when [signedIn]. */
    suspend fun request(method: String, path: String, signedIn: Boolean): Response {
        val url = try {
            URI.create(origin.trimEnd('/') + "/" + path.removePrefix("/")).toString()
        } catch (e: IllegalArgumentException) {
            throw ToolError("$path is not a path of the API: ${e.message}")
        }
        val session = (if (signedIn) signed else unsigned).value
        val response = try {
            // The blocking send runs on the IO pool; cancelling the coroutine interrupts it.
            runInterruptible(Dispatchers.IO) { session.send(ApiRequest(method, url, mapOf("Accept" to "application/json"), null, 30_000L)) }
        } catch (e: IOException) {
            throw ToolError("$method $path did not reach the API at $origin: ${e.message ?: e::class.simpleName}")
        }
        return Response(response.statusCode, response.body, response.headers, response.ms)
    }

    /** Closes the sessions made; the scan calls it when it ends. */
    fun close() {
        if (signed.isInitialized()) signed.value.close()
        if (unsigned.isInitialized()) unsigned.value.close()
    }
}
