/*
 * Tests the API explore end to end. A local HttpServer plays the app under test, ModelStandIn
 * answers with scripted tool calls, and ServerFixture serves the program's HTTP API on settings
 * that point at that model. Most tests start an explore through the API, poll until it leaves
 * "starting" and "scanning", then check its calls, links, use cases, watch stream, bodies and
 * refusal codes. Two tests drive ApiCaller and ExploreRequestGuard directly, with no explore.
 * close stops the fixture, the model server and the app, then deletes the temporary folder.
 */
package app.explore

import com.altatix.client.Json
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import stubs.ModelStandIn
import tools.jackson.databind.JsonNode

class ApiExploreTest {
    /** The app under test: its openapi.json, a list of items, adding one and reading one; /api/slow takes its time, /api/private refuses. */
    private val app = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // The document lists GET and POST on /api/items and GET and DELETE on /api/items/{id}; the
        // explore names each call by these operations, so a read of /api/items/i2 shows as "GET
        // /api/items/{id}".
        createContext("/openapi.json") {
            it.answer(
                """{"openapi":"3.0.3","info":{"title":"Shop","version":"1"},"paths":{"/api/items":{"get":{"summary":"List items"},
                "post":{"summary":"Add an item"}},"/api/items/{id}":{"get":{"summary":"One item"},"delete":{}}}}""",
            )
        }
        // Contexts match by path prefix, so /api/items/i2 is handled here too. A POST echoes its
        // name back as record i2, owned by u7, with 201; a path ending in /i2 reads that record;
        // anything else lists.
        createContext("/api/items") { exchange ->
            when {
                exchange.requestMethod == "POST" -> {
                    // The `!!` makes a POST body without a "name" string fail inside the handler.
                    val name = Regex("\"name\"\\s*:\\s*\"([^\"]*)\"").find(exchange.requestBody.readAllBytes().decodeToString())!!.groupValues[1]
                    exchange.answer("""{"id":"i2","ownerId":"u7","name":"$name"}""", 201)
                }
                exchange.requestURI.path.endsWith("/i2") -> exchange.answer("""{"id":"i2","name":"Pen"}""")
                else -> exchange.answer("""{"items":[{"id":"i1","name":"Cup"}]}""")
            }
        }
        // The five-second sleep keeps an explore busy on one call long enough for the stop test to
        // act.
        createContext("/api/slow") { Thread.sleep(5_000); it.answer("{}") }
        createContext("/api/private") { it.answer("{}", 401) }
        // Daemon threads from a cached pool, so a sleeping /api/slow neither holds up other
        // requests nor keeps the JVM alive.
        executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        start()
    }
    private val folder = Files.createTempDirectory("workspace")
    private var standIn: ModelStandIn? = null
    /**
     * A fixture with default settings exists from the start, so close always has one; start
     * replaces it.
     */
    private var server = ServerFixture()

    @AfterTest
    fun close() {
        server.close()
        standIn?.close()
        app.stop(0)
        folder.toFile().deleteRecursively()
    }

    /** The server on a model answering [script], one reply a line; a project (at [path]) with an API target; its id. */
    private fun start(vararg script: String, path: String = ""): String {
        val file = folder.resolve("script.jsonl").also { it.writeText(script.joinToString("\n")) }
        val model = ModelStandIn(file, 0).start().also { standIn = it }
        // The default fixture is closed before its replacement takes the model's address; only
        // then is AI on, which the test needing AI relies on.
        server.close()
        server = ServerFixture(Settings(aiBaseUrl = model.baseUrl, aiKey = "key", aiModel = "stand-in"))
        return project("Shop", path)
    }

    /**
     * Each project gets one API target: the app's port as origin, no sign-in, and the OpenAPI path
     * as its docs.
     */
    private fun project(name: String, path: String = "") = server.project(
        folder, mapOf("kind" to "api", "origin" to "http://127.0.0.1:${app.address.port}", "signIn" to "none", "apiDocs" to "/openapi.json"), name = name, path = path,
    )

    /**
     * One reply line calling call_api; a body is passed through Json.write, so it travels as a
     * JSON string. Example: callApi("GET", "/api/items") gives arguments method GET, path
     * /api/items and intent "try".
     */
    private fun callApi(method: String, path: String, body: String? = null) =
        """{"tool_calls": [{"name": "call_api", "arguments": {"method": "$method", "path": "$path", "intent": "try"${body?.let { ", \"body\": ${Json.write(it)}" }.orEmpty()}}}]}"""

    /** The explore of [project] once it has ended. */
    private fun ended(project: String): JsonNode {
        // Up to 200 polls 50 ms apart, about ten seconds, before giving up.
        repeat(200) {
            val explore = server.call("GET", "api-explores/$project").json
            if (explore["status"].asString() !in setOf("starting", "scanning")) return explore
            Thread.sleep(50)
        }
        error("The explore did not end.")
    }

    @Test
    fun `an explore calls the API within the guard's rules and records a use case`() {
        folder.resolve("shop/src").createDirectories().resolve("server.js").writeText("const express = require('express');\nconst app = express();\napp.get('/api/items', (req, res) => res.json([]));\n")
        // Traced: the list read is c1, deleting i1 is refused (this explore made no record), the
        // POST is c2 and makes i2, deleting u7 is refused (u7 is only named by i2), and reading i2
        // is c3, so the recorded calls are three.
        val project = start(
            """{"tool_calls": [{"name": "read_file", "arguments": {"path": "shop/src/server.js"}}]}""",
            callApi("GET", "/api/items"),
            callApi("DELETE", "/api/items/i1"),
            callApi("POST", "/api/items", """{"name": "Pen {run}"}"""),
            // The made record's own id may be changed, not the ids it names.
            callApi("DELETE", "/api/users/u7"),
            callApi("GET", "/api/items/i2"),
            """{"tool_calls": [{"name": "record_use_case", "arguments": {"title": "Add an item and read it", "calls": ["c2", "c3"], "verdict": "confirmed"}}]}""",
            """{"tool_calls": [{"name": "done", "arguments": {"summary": "One flow."}}]}""",
            path = "shop",
        )
        // "writes" true lets the POST through; the answer comes back before the explore runs,
        // still "starting".
        val started = server.call("POST", "api-explores/$project", mapOf("writes" to true))
        assertEquals("starting", started.json["status"].asString(), started.text)
        val explore = ended(project)
        assertEquals("done" to "One flow.", explore["status"].asString() to explore["summary"].asString(), explore.toString())
        assertEquals(listOf("GET /api/items", "POST /api/items", "GET /api/items/{id}"), explore["calls"].values().map { it["operation"].asString() })
        // The first link runs from the POST to the read, by the "id" value the read reused.
        assertEquals(listOf("c2", "c3", "id"), explore["links"][0].let { listOf(it["from"], it["to"], it["name"]).map(JsonNode::asString) })
        assertEquals("Add an item and read it", explore["useCases"][0]["title"].asString())
        // The use-case book files it once the explore is saved.
        var filed = server.call("GET", "use-cases/$project").json["useCases"]
        // Filing follows the save and does not block the explore, so this polls up to 100 times,
        // 50 ms apart.
        repeat(100) { if (filed.isEmpty) Thread.sleep(50).also { filed = server.call("GET", "use-cases/$project").json["useCases"] } }
        assertEquals(explore["id"].asString(), filed.single()["sightings"][0]["explore"].asString(), filed.toString())
        assertTrue(standIn!!.requests.any { "DELETE changes only a record this explore made" in it })
        assertTrue(standIn!!.requests.any { "a POST of this explore answered with: i2." in it })
        // The brief names the sources as the setup's document does, and read_file opens them.
        assertTrue("shop/src/server.js:3" in standIn!!.requests[0] && "shop/src/server.js, lines 1-" in standIn!!.requests[1], standIn!!.requests[1])
    }

    @Test
    fun `explores are watched, read, listed and found within their project`() {
        // The first reply calls done, so the explore ends at once.
        val project = start("""{"tool_calls": [{"name": "done", "arguments": {"summary": "Nothing."}}]}""", callApi("GET", "/api/items"), """{"text": "Read."}""")
        val id = server.call("POST", "api-explores/$project", mapOf<String, Any>()).json["id"].asString()
        assertEquals("done", ended(project)["status"].asString())
        // The watch endpoint streams events; the first "data:" line must carry the explore just
        // run.
        val watched = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("http://127.0.0.1:${server.port}${HttpApi.PREFIX}api-explores/$project/watch")).build(),
            HttpResponse.BodyHandlers.ofLines(),
        ).body().use { lines -> lines.filter { it.startsWith("data:") }.findFirst().get() }
        assertTrue("\"id\":\"$id\"" in watched, watched)
        assertEquals(listOf(id), server.call("GET", "api-explores/$project/all").json.values().map { it["id"].asString() })
        assertEquals(id, server.call("GET", "api-explores/$project/$id").json["id"].asString())
        // A target id the project lacks gets 404, and so does an explore id asked for under
        // another project.
        assertEquals(404, server.call("GET", "api-explores/$project?target=web-9").code)
        assertEquals(404, server.call("GET", "api-explores/${project("Other")}/$id").code)
    }

    @Test
    fun `an explore is stopped, and a second one is refused while it runs`() {
        val project = start(callApi("GET", "/api/slow"))
        // Asked for at once: one starts, the others are refused.
        val pool = Executors.newFixedThreadPool(6)
        // Six POSTs at once: sorted, exactly one 200 and five 409.
        val codes = pool.invokeAll(List(6) { Callable { server.call("POST", "api-explores/$project", mapOf<String, Any>()).code } }).map { it.get() }
        pool.shutdown()
        assertEquals(listOf(200) + List(5) { 409 }, codes.sorted())
        // Waits until the model has been asked, so the explore is surely running before the next
        // POST is refused and the DELETE stops it.
        while (standIn!!.requests.isEmpty()) Thread.sleep(20)
        assertEquals(409, server.call("POST", "api-explores/$project", mapOf<String, Any>()).code)
        assertEquals(204, server.call("DELETE", "api-explores/$project").code)
        assertEquals("stopped", server.call("GET", "api-explores/$project").json["status"].asString())
    }

    @Test
    fun `a call's bodies are read back, the run token filled in`() {
        val project = start(
            callApi("POST", "/api/items", """{"name": "Pen {run}"}"""),
            """{"tool_calls": [{"name": "done", "arguments": {"summary": "Added."}}]}""",
        )
        val id = server.call("POST", "api-explores/$project", mapOf("writes" to true)).json["id"].asString()
        ended(project)
        // c1 is the single call's id; c9 names no call, hence the 404.
        val bodies = server.call("GET", "api-explores/$project/$id/calls/c1").json
        // "{run}" in the body was replaced by a six-character run token.
        assertTrue(Regex("Pen \\w{6}").containsMatchIn(bodies["request"].asString()), bodies.toString())
        assertTrue("\"id\":\"i2\"" in bodies["response"].asString())
        assertEquals(404, server.call("GET", "api-explores/$project/$id/calls/c9").code)
    }

    @Test
    fun `an explore needs AI on and a target that is there`() {
        // Made before start, the project sits on a server with default settings and no model
        // address, so the POST gets 409; after start, a target id the project lacks gets 404.
        val project = project("Shop")
        assertEquals(409, server.call("POST", "api-explores/$project", mapOf<String, Any>()).code)
        start()
        assertEquals(404, server.call("POST", "api-explores/${project("Shop2")}", mapOf("target" to "api-9")).code)
    }

    @Test
    fun `a caller stopped while a refused call is tried again with a new token ends stopped`() = runBlocking {
        val retrying = CompletableDeferred<Unit>()
        // The header function is asked first with renew false and gives the old token;
        // /api/private answers 401, so it is asked again with renew true, which signals retrying
        // and suspends until cancelled.
        val caller = ApiCaller("http://127.0.0.1:${app.address.port}", { FileSession(null) }) { renew ->
            if (renew) { retrying.complete(Unit); awaitCancellation() } else "Authorization" to "Bearer old"
        }
        var answered = false
        val call = launch(Dispatchers.IO) { caller.request("GET", "/api/private", null); answered = true }
        retrying.await()
        call.cancelAndJoin()
        caller.close()
        // Cancelling during the renewal must end the request without it ever returning.
        assertFalse(answered)
    }

    @Test
    fun `the guard lets reads through and only the run's own writes`() {
        // checkRequest takes method, path, body, whether writes are allowed, the run token and the
        // ids this run made; null lets the request through, otherwise the text says why not.
        val guard = ExploreRequestGuard
        // Reads pass whatever the path, even a lowercase method on a logout path.
        assertNull(guard.checkRequest("get", "/api/logout", null, false, "r1", emptySet()))
        assertTrue("only reads" in guard.checkRequest("POST", "/api/items", "{}", false, "r1", emptySet())!!)
        assertTrue("may sign out" in guard.checkRequest("POST", "/api/sign-out", null, true, "r1", emptySet())!!)
        // With writes on, a POST body must still contain the run token: "x" is refused and "x r1"
        // passes.
        assertTrue("run token" in guard.checkRequest("POST", "/api/items", """{"name":"x"}""", true, "r1", emptySet())!!)
        assertNull(guard.checkRequest("POST", "/api/items", """{"name":"x r1"}""", true, "r1", emptySet()))
        assertTrue("(none yet)" in guard.checkRequest("DELETE", "/api/items/i2", null, true, "r1", emptySet())!!)
        // A write to a record the run made passes even with a query string on its path.
        assertNull(guard.checkRequest("PATCH", "/api/items/i2?x=1", "{}", true, "r1", setOf("i2")))
        assertTrue("not a method" in guard.checkRequest("TRACE", "/", null, true, "r1", emptySet())!!)
    }
}
