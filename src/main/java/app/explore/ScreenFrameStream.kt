/*
 * Streams a browser page's screencast over the DevTools protocol as a cold flow of ScreenFrame
 * values. frames polls the DevTools HTTP list every 200 ms until a page socket appears. It then
 * opens a WebSocket to that socket, with a listener feeding the flow's channel, and starts the
 * screencast. The listener acknowledges each frame and closes the channel when the socket closes
 * or errors.
 */
package app.explore

import com.altatix.automator.spec.ScreenFrame
import com.altatix.client.Json
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.future.await
import kotlinx.coroutines.isActive

/**
 * The live screen of the chromium listening for DevTools on [port], as JPEG frames from its
 * page's screencast. It waits for the browser to come up (trying again until the flow is cancelled)
 * and ends when the browser goes.
 */
class ScreenFrameStream(private val port: Int) {
    private val http = HttpClient.newHttpClient()

    fun frames(): Flow<ScreenFrame> = callbackFlow {
        var target: String? = null
        // Any error from pageSocket, such as a refused connection while the browser is starting,
        // counts as no target yet.
        while (isActive && target == null) {
            target = runCatching { pageSocket() }.getOrNull()
            if (target == null) delay(200)
        }
        val text = StringBuilder()
        val listener = object : WebSocket.Listener {
            override fun onText(socket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                // A message may arrive in fragments; they are joined until last is true before
                // parsing.
                text.append(data)
                if (last) {
                    val message = Json.mapper.readTree(text.toString())
                    text.setLength(0)
                    if (message.path("method").asString("") == "Page.screencastFrame") {
                        val params = message.path("params")
                        trySend(ScreenFrame(params.path("data").asString(""), System.currentTimeMillis()))
                        // The browser sends further frames only after an ack that names this
                        // frame's sessionId.
                        socket.sendText("""{"id":2,"method":"Page.screencastFrameAck","params":{"sessionId":${params.path("sessionId").asInt()}}}""", true)
                    }
                }
                // Requests the next message; without this the socket delivers nothing more.
                socket.request(1)
                return null
            }

            override fun onClose(socket: WebSocket, status: Int, reason: String): CompletionStage<*>? {
                channel.close()
                return null
            }

            override fun onError(socket: WebSocket, error: Throwable) {
                channel.close()
            }
        }
        val socket = http.newWebSocketBuilder().buildAsync(URI(target!!), listener).await()
        socket.sendText("""{"id":1,"method":"Page.startScreencast","params":{"format":"jpeg","quality":60}}""", true)
        // Cancelling the collector aborts the socket.
        awaitClose { socket.abort() }
    }.flowOn(Dispatchers.IO)

    /** The DevTools socket of the browser's first page, or null while it has none. */
    private fun pageSocket(): String? {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/json/list")).build()
        val pages = Json.mapper.readTree(http.send(request, HttpResponse.BodyHandlers.ofString()).body())
        return pages.firstOrNull { it.path("type").asString("") == "page" }?.path("webSocketDebuggerUrl")?.asString()
    }
}
