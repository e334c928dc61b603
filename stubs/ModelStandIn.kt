/*
 * A plain stand-in for the AI model server, for tests and tries on machines without a model.
 * It is not a model and not the real thing: it speaks just enough of the OpenAI chat-completions
 * API (POST {base}/chat/completions, plain JSON or, when the request asks for it, a stream of
 * server-sent events) for langchain4j's OpenAiChatModel, and answers from a script that its user writes.
 *
 * The script is a JSON-lines file: one reply per line, taken in order, one per request. Blank lines
 * and lines starting with # are skipped. The file is read again on each request, so it may be edited
 * while the stand-in runs. A line is either a text reply or one or more tool calls:
 *
 *   {"text": "Hello."}
 *   {"text": {"useCases": []}}                          (not a string: its JSON is the reply's text)
 *   {"tool_calls": [{"name": "read_file", "arguments": {"path": "README.md"}}]}
 *
 * A tool call's arguments are a JSON object, or a string sent as it is. When the script has run out,
 * each request gets HTTP 400 with an OpenAI-style {"error": {...}} body.
 *
 * Every request body it is sent is kept in [ModelStandIn.requests] (one compact JSON string each) and
 * appended to the log file beside the script, <script>.requests.jsonl (emptied at start).
 *
 * Alone: ModelStandIn SCRIPT [PORT] (or env MODEL_STANDIN_SCRIPT, MODEL_STANDIN_PORT; port 0 = any free
 * port); it prints the base URL to put in TESTPILOT_AI_BASE_URL. In tests: start it on port 0 and read
 * [ModelStandIn.baseUrl].
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import tools.jackson.databind.node.ObjectNode
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.TRUNCATE_EXISTING
import java.util.Collections

/** The OpenAI-compatible chat server that answers from the JSON-lines [script] (see the top of this file). */
class ModelStandIn(val script: Path, port: Int = 0) : AutoCloseable {
    private val json = JsonMapper.builder().build()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private var used = 0

    /** Every request body sent so far, compact JSON, oldest first. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Where the request bodies are appended, one a line. */
    val log: Path = script.resolveSibling("${script.fileName}.requests.jsonl")

    val port: Int get() = server.address.port

    /** The base URL for the client (OpenAiChatModel adds "/chat/completions"). */
    val baseUrl: String get() = "http://127.0.0.1:$port/v1"

    init {
        server.createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
    }

    fun start(): ModelStandIn {
        Files.writeString(log, "", CREATE, TRUNCATE_EXISTING)
        server.start()
        return this
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST" || !exchange.requestURI.path.endsWith("/chat/completions")) {
            return send(exchange, 404, error("no such route: ${exchange.requestMethod} ${exchange.requestURI.path}"))
        }
        val body = exchange.requestBody.readAllBytes().toString(Charsets.UTF_8)
        val request = runCatching { json.readTree(body) }.getOrNull()
        val logged = request?.let { json.writeValueAsString(it) } ?: body.replace("\n", " ")
        requests.add(logged)
        synchronized(this) { Files.writeString(log, logged + "\n", APPEND) }
        if (request == null || !request.isObject) return send(exchange, 400, error("the body is not a JSON object"))

        val reply = synchronized(this) {
            val lines = Files.readAllLines(script).map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            if (used < lines.size) lines[used++] else null
        } ?: return send(exchange, 400, error("the model stand-in's script has run out after $used replies ($script)"))

        val step = runCatching { json.readTree(reply) }.getOrNull()
            ?: return send(exchange, 400, error("the model stand-in's reply $used is not JSON: $reply"))
        val model = request.path("model").asString("stand-in")
        val calls = step.path("tool_calls").mapIndexed { i, call ->
            val args = call.path("arguments")
            json.createObjectNode().put("id", "call_${used}_$i").put("type", "function").also {
                it.putObject("function").put("name", call.path("name").asString())
                    .put("arguments", if (args.isString) args.asString() else json.writeValueAsString(args))
            }
        }
        val text = step.get("text")?.let { if (it.isString) it.asString() else json.writeValueAsString(it) }
        val message = json.createObjectNode().put("role", "assistant").put("content", text)
        if (calls.isNotEmpty()) message.putArray("tool_calls").addAll(calls)
        val finish = if (calls.isNotEmpty()) "tool_calls" else "stop"

        if (request.path("stream").asBoolean(false)) {
            calls.forEachIndexed { i, call -> call.put("index", i) }
            val chunks = listOf(
                chunk(model, message, null),
                chunk(model, json.createObjectNode(), finish).also { it.set("usage", usage()) },
            )
            exchange.responseHeaders.add("Content-Type", "text/event-stream")
            exchange.sendResponseHeaders(200, 0)
            val events = chunks.joinToString("") { "data: ${json.writeValueAsString(it)}\n\n" } + "data: [DONE]\n\n"
            exchange.responseBody.write(events.toByteArray())
        } else {
            val response = completion(model, "chat.completion")
            response.putArray("choices").addObject().put("index", 0).put("finish_reason", finish)
                .set("message", message)
            response.set("usage", usage())
            send(exchange, 200, response)
        }
    }

    private fun completion(model: String, kind: String): ObjectNode = json.createObjectNode()
        .put("id", "chatcmpl-standin-$used").put("object", kind)
        .put("created", System.currentTimeMillis() / 1000).put("model", model)

    private fun chunk(model: String, delta: ObjectNode, finish: String?): ObjectNode =
        completion(model, "chat.completion.chunk").also {
            it.putArray("choices").addObject().put("index", 0).put("finish_reason", finish)
                .set("delta", delta)
        }

    private fun usage(): ObjectNode =
        json.createObjectNode().put("prompt_tokens", 1).put("completion_tokens", 1).put("total_tokens", 2)

    private fun error(message: String): ObjectNode = json.createObjectNode().also {
        it.putObject("error").put("message", message).put("type", "invalid_request_error")
            .putNull("param").putNull("code")
    }

    private fun send(exchange: HttpExchange, status: Int, body: JsonNode) {
        val bytes = json.writeValueAsBytes(body)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        /** Starts the stand-in alone: SCRIPT [PORT], or env MODEL_STANDIN_SCRIPT and MODEL_STANDIN_PORT. */
        @JvmStatic
        fun main(args: Array<String>) {
            val script = args.getOrNull(0) ?: System.getenv("MODEL_STANDIN_SCRIPT")
                ?: error("usage: ModelStandIn SCRIPT [PORT]  (or env MODEL_STANDIN_SCRIPT, MODEL_STANDIN_PORT)")
            val port = (args.getOrNull(1) ?: System.getenv("MODEL_STANDIN_PORT"))?.toInt() ?: 0
            val standIn = ModelStandIn(Path.of(script).toAbsolutePath(), port).start()
            println("Model stand-in answering from ${standIn.script}; requests logged to ${standIn.log}")
            println("TESTPILOT_AI_BASE_URL=${standIn.baseUrl}  (any TESTPILOT_AI_KEY and TESTPILOT_AI_MODEL)")
            Thread.currentThread().join()
        }
    }
}
