package app.explore

import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Sends the exploration's requests to the API being explored.
 *
 * Every use of the session happens on the single thread of [executor], reached through [dispatcher] and
 * runInterruptible.
 */
class ApiCaller(
    private val baseUrl: String,
    private val sessionFactory: () -> HttpSession,
    private val tokenProvider: suspend (forceRefresh: Boolean) -> Pair<String, String>?,
) : AutoCloseable {
    /** One private daemon thread that owns the session; every request and the close run on it. */
    private val executor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable -> newDaemonThread(runnable) }
    private val dispatcher: ExecutorCoroutineDispatcher = executor.asCoroutineDispatcher()

    /** The exploration's own transport, built on first send and reused across the whole run. */
    private var session: HttpSession? = null

    init {
        // Registers the API's address before any request is sent.
        OriginParser.parse(baseUrl)
    }

    /**
     * Sends one request and returns what came back, exactly as it came.
     *
     * A 401 is replayed once with refreshed credentials. Nothing else is retried.
     */
    suspend fun request(
        method: String,
        path: String,
        body: String?,
    ): ExploreResult {
        // Only a path of the API is accepted: no full URL and no protocol-relative address.
        require(path.startsWith("/") && !path.startsWith("//") && "://" !in path) {
            "$path is not a path of the API: start it with / and leave the address out."
        }
        val url = baseUrl.trimEnd('/') + path
        val first = sendRequest(url, body, method, forceRefresh = false)
        // The first attempt uses the cached token; only status 401 leads to a refresh.
        if (first.response.statusCode != 401) return first
        // Without a token to rebuild, the 401 is the answer.
        tokenProvider(false) ?: return first
        // A retry that throws or gets a 401 again gives way to the first response.
        return runCatching { sendRequest(url, body, method, forceRefresh = true) }
            // A cancelled caller ends cancelled, not with the first answer.
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
            ?.takeIf { it.response.statusCode != 401 }
            ?: first
    }

    override fun close() {
        // Ordered through the session's own thread so a request running on it is never torn down from underneath.
        runCatching { executor.submit { closeSession() }.get() }
        // Runs even when the close task threw or the wait was interrupted, so the thread always
        // ends.
        executor.shutdownNow()
    }

    /** Closes from a coroutine, without the close being cancelled. */
    suspend fun closeAsync() {
        // NonCancellable: close() may block until an in-flight request finishes, also while the caller is cancelled.
        withContext(NonCancellable) {
            runInterruptible { close() }
        }
    }

    private suspend fun sendRequest(
        url: String,
        body: String?,
        method: String,
        forceRefresh: Boolean,
    ): ExploreResult {
        // A null credential is sent with no auth header at all.
        val credential = tokenProvider(forceRefresh)
        // Headers and the token are ready before switching threads, so the suspending token call
        // never holds the session's thread.
        val headers =
            buildMap {
                put("Accept", "application/json")
                if (body != null) put("Content-Type", "application/json")
                // Put last, so a credential named Accept or Content-Type replaces that header.
                credential?.let { (name, value) -> put(name, value) }
            }
        val response =
            withContext(dispatcher) {
                runInterruptible {
                    // Built only on the confined thread, and only ever touched on it. A failed build is not cached.
                    val open = session ?: sessionFactory().also { session = it }
                    open.send(
                        ApiRequest(
                            method = method.uppercase(),
                            url = url,
                            headers = headers,
                            body = body?.toByteArray(Charsets.UTF_8),
                            timeoutMs = 30_000,
                        ),
                    )
                }
            }
        // What is recorded says that auth was sent, never what the auth was.
        val sent =
            headers.mapValues { (name, value) ->
                if (credential != null && name == credential.first) "(the API's token)" else value
            }
        // The recorded path is the full URL, base included.
        return ExploreResult(path = url, headers = sent, response = response)
    }

    /** Only ever called on [executor], because `session` is that executor's resource. */
    private fun closeSession() {
        // A failing close is swallowed, so close() still reaches the shutdown.
        session?.runCatching { close() }
    }

    companion object {
        private fun newDaemonThread(runnable: Runnable): Thread =
            Thread(runnable, "testpilot-api-explore").apply { isDaemon = true }
    }

    /** What was sent and what the API returned, with the credential's value masked. */
    class ExploreResult(
        val path: String,
        val headers: Map<String, String>,
        val response: ApiResponse,
    )
}
