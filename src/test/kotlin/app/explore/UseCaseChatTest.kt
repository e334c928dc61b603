/*
 * Tests the use-case book routes: listing and editing found use cases, the AI chat that drafts new
 * ones next to similar known ones, and confirming use cases into a scan. Each test seeds a project
 * through project(), which writes two found use cases straight into the backend's book, and then
 * works through the HTTP API.
 */
package app.explore

import com.altatix.client.response.TestUseCaseSighting
import com.altatix.testpilot.usecase.FoundUseCase
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import stubs.ModelStandIn
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class UseCaseChatTest {
    @TempDir
    lateinit var dir: Path
    private var standIn: ModelStandIn? = null
    /**
     * A var holding a fixture with default settings, which have no AI, so the chat test can close
     * it and start an AI-enabled one.
     */
    private var server = ServerFixture()
    /** The web app under test, for a scan: one screen. */
    private val app = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // A single page that answers every path, used as the scan test's web target.
        createContext("/") { it.answer("<!doctype html><html><head><title>Shop</title></head><body><h1>Shop</h1></body></html>") }
        start()
    }

    @AfterTest
    fun close() {
        server.close()
        standIn?.close()
        app.stop(0)
    }

    /** A project whose explore "e1" found two use cases, filed in the book as a finished explore files them. */
    private fun project(): String {
        val project = server.call("POST", "projects?parent=${encode(dir)}", mapOf("name" to "Shop")).json["id"].asString()
        val found = listOf("uc_1" to "Add an item", "uc_2" to "Delete an item").map { (key, title) ->
            FoundUseCase(key, title = title, foundBy = "api", sighting = TestUseCaseSighting("e1", "api", key, 1L, title, "confirmed", "confirmed", true))
        }
        // recordRun runs inside runBlocking, so the use cases are in the book before the project
        // id is returned.
        runBlocking { server.backend.useCaseBook.recordRun(project, "e1", found, emptyList()) }
        return project
    }

    private fun titles(project: String) = server.call("GET", "use-cases/$project").json["useCases"].values().map { it["title"].asString() }

    @Test
    fun `the found use cases are listed, renamed, approved and deleted`() {
        val project = project()
        assertEquals(listOf("Add an item", "Delete an item"), titles(project))
        // Renaming and approving go in one PUT; the reply's first use case is uc_1 with both
        // changes.
        val edited = server.call("PUT", "use-cases/$project", mapOf("key" to "uc_1", "named" to "Add a pen", "approved" to true)).json["useCases"][0]
        assertEquals("Add a pen" to true, edited["named"].asString() to edited["approved"].asBoolean())
        assertEquals(200, server.call("PUT", "use-cases/$project", mapOf("key" to "uc_2", "deleted" to true)).code)
        assertEquals(listOf("Add an item"), titles(project))
        assertEquals(404, server.call("PUT", "use-cases/$project", mapOf("key" to "uc_9", "approved" to true)).code)
    }

    @Test
    fun `the chat drafts use cases beside the similar known ones, and needs AI on`() {
        assertEquals(503, server.call("POST", "use-cases/${project()}/chat", mapOf("text" to "Adding items")).code)
        val script = Files.writeString(dir.resolve("script.jsonl"), """{"text": {"reply": "One to add.", "use_cases": [{"title": "Add an item"}]}}""")
        val model = ModelStandIn(script, 0).start().also { standIn = it }
        server.close()
        // A new fixture, so project() below makes a new project there; the old fixture's project
        // is not used again.
        server = ServerFixture(Settings(aiBaseUrl = model.baseUrl, aiModel = "stand-in"))
        val answer = server.call("POST", "use-cases/${project()}/chat", mapOf("text" to "Test adding items")).json
        assertEquals("One to add.", answer["reply"].asString())
        // The draft "Add an item" lists both known use cases as similar.
        assertEquals(listOf("uc_1", "uc_2"), answer["drafts"][0]["similar"].values().map { it["key"].asString() })
        // Requests are kept as compact JSON, so the quotes around the known title inside the
        // prompt appear escaped.
        assertTrue("uc_1 \\\"Add an item\\\"" in model.requests.single(), model.requests.single())
    }

    @Test
    fun `use cases are confirmed into a scan once the app is explored, and that scan is read`() {
        val project = project()
        val target = mapOf("kind" to "web", "origin" to "http://127.0.0.1:${app.address.port}", "signIn" to "none")
        server.call("PUT", "setup/$project", mapOf("targets" to listOf(target)))
        val confirm = mapOf("useCases" to listOf(mapOf("id" to "uc_1", "title" to "Add an item")))
        // With no scan yet, reading gives 404, and confirming before the app is explored gives
        // 409.
        assertEquals(404, server.call("GET", "use-cases/$project/scan").code)
        assertEquals(409, server.call("POST", "use-cases/$project/scan", confirm).code)
        server.call("POST", "scans/$project")
        // Waits up to 600 times 50 ms, about 30 seconds, while the explore is starting or
        // scanning.
        for (i in 1..600) if (server.call("GET", "use-cases/$project/scan").json["state"].asString() in setOf("starting", "scanning")) Thread.sleep(50) else break
        val id = server.call("POST", "use-cases/$project/scan", confirm).json["id"].asString()
        // The scan route now returns the scan that the confirmation started.
        assertEquals(id, server.call("GET", "use-cases/$project/scan").json["id"].asString())
    }
}
