/*
 * Sends requests to the app through one JDK HttpClient while keeping a cookie jar seeded from the
 * storage-state file. The constructor fills the jar, and each send adds the matching cookies,
 * times the exchange and stores any Set-Cookie answers, so later sends carry cookies that earlier
 * ones received. The jar is only touched through the two synchronized methods, so concurrent sends
 * share it under the instance lock. close stops the executor the client runs on.
 */
package app.explore

import com.altatix.client.Json
import java.net.HttpCookie
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.Executors

/**
 * An [HttpSession] signed in as the web app's kept session: its cookies come from [sessionFile], the browser's
 * storage state ({"cookies":[{name, value, domain, path, expires, secure}], "origins":[…]}); with no file it sends
 * no cookies. Cookies the app sets on the way are kept for the later requests.
 */
class FileSession(sessionFile: Path?) : HttpSession {
    /**
     * Daemon threads keep this pool from holding the JVM open when close is never called.
     */
    private val executor = Executors.newCachedThreadPool { runnable -> Thread(runnable).apply { isDaemon = true } }
    private val client = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .executor(executor)
        .build()

    /** The session's cookies, by domain, path and name. */
    private val cookies = LinkedHashMap<Triple<String, String, String>, Cookie>()

    /**
     * expires is in epoch milliseconds, or -1 for a cookie that never expires here.
     */
    private class Cookie(val name: String, val value: String, val domain: String, val path: String, val expires: Long, val secure: Boolean)

    init {
        if (sessionFile != null && Files.isRegularFile(sessionFile)) {
            for (node in Json.mapper.readTree(sessionFile.toFile()).path("cookies")) {
                // A stored expires of 1700000000.5 seconds becomes 1700000000500 ms, and a later
                // cookie with the same domain, path and name replaces an earlier one.
                keep(
                    Cookie(
                        name = node.path("name").asString(),
                        value = node.path("value").asString(),
                        domain = node.path("domain").asString(),
                        path = node.path("path").asString("/").ifEmpty { "/" },
                        // Playwright writes -1 for a cookie that lasts the browser session, else seconds.
                        expires = node.path("expires").asDouble(-1.0).let { if (it < 0) -1L else (it * 1000).toLong() },
                        secure = node.path("secure").asBoolean(false),
                    ),
                )
            }
        }
    }

    override fun send(request: ApiRequest): ApiResponse {
        val uri = URI.create(request.url)
        val builder = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofMillis(request.timeoutMs))
            .method(
                request.method,
                request.body?.let { HttpRequest.BodyPublishers.ofByteArray(it) } ?: HttpRequest.BodyPublishers.noBody(),
            )
        // builder.header adds rather than replaces, so a Cookie header given by the caller goes
        // out alongside the jar's.
        request.headers.forEach { (name, value) -> builder.header(name, value) }
        cookieHeader(uri)?.let { builder.header("Cookie", it) }
        val started = System.nanoTime()
        val response = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray())
        // The time covers the whole exchange, including reading the body.
        val ms = (System.nanoTime() - started) / 1_000_000
        for (set in response.headers().allValues("set-cookie")) {
            // A Set-Cookie value that HttpCookie cannot parse is skipped instead of failing the
            // send. Max-Age=3600 gives now plus 3,600,000 ms; Max-Age=0 gives now, which the
            // expiry check in cookieHeader already rejects.
            runCatching { HttpCookie.parse(set) }.getOrDefault(emptyList()).forEach { cookie ->
                keep(
                    Cookie(
                        name = cookie.name,
                        value = cookie.value,
                        domain = cookie.domain ?: uri.host,
                        path = cookie.path ?: "/",
                        expires = if (cookie.maxAge < 0) -1L else System.currentTimeMillis() + cookie.maxAge * 1000,
                        secure = cookie.secure,
                    ),
                )
            }
        }
        // Repeated headers are joined into one value, such as two set-cookie lines in one string.
        val headers = response.headers().map().mapValues { (_, values) -> values.joinToString(", ") }
        return ApiResponse(response.statusCode(), response.body(), headers, ms)
    }

    override fun close() {
        executor.shutdownNow()
    }

    @Synchronized
    private fun keep(cookie: Cookie) {
        cookies[Triple(cookie.domain, cookie.path, cookie.name)] = cookie
    }

    /** The Cookie header for [uri]: the cookies whose domain and path match it and that have not expired. */
    @Synchronized
    private fun cookieHeader(uri: URI): String? {
        val host = uri.host ?: return null
        val path = uri.rawPath?.ifEmpty { "/" } ?: "/"
        val now = System.currentTimeMillis()
        val sent = cookies.values.filter { cookie ->
            val domain = cookie.domain.removePrefix(".")
            (host.equals(domain, ignoreCase = true) || host.endsWith(".$domain", ignoreCase = true)) &&
                path.startsWith(cookie.path) &&
                (!cookie.secure || uri.scheme == "https") &&
                (cookie.expires < 0 || cookie.expires > now)
        }
        // With no cookie matching, this returns null, so send adds no Cookie header at all.
        return sent.takeIf { it.isNotEmpty() }?.joinToString("; ") { "${it.name}=${it.value}" }
    }
}
