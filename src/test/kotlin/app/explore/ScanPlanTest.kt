/*
 * Runs a full scan with AI on against a loopback two-page shop, with the model played by
 * ModelStandIn from one script. The script is laid out in the order the scan asks for replies:
 * first the explore phase, which finds no use case, then three planner sessions. Those sessions
 * serve the plan made after the scan, the tests generated from a conversation and the use-case
 * plan. Fields are built in declaration order (app, workspace, model, server, project), because
 * each later one reads an earlier one, and close() tears them down.
 */
package app.explore

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import stubs.ModelStandIn
import tools.jackson.databind.JsonNode

/** Tests planned from a finished scan and generated from a conversation, by a scripted model. */
class ScanPlanTest {
    /**
     * "/" links to /items. Every other path serves the Items page, whose "Pen" link points back to
     * "/".
     */
    private val app = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val html = if (exchange.requestURI.path == "/") """<h1>Shop</h1><a href="/items">Items</a>""" else """<h1>Items</h1><a href="/">Pen</a>"""
            exchange.answer("<!doctype html><html><head><title>Shop</title></head><body>$html</body></html>")
        }
        start()
    }
    /**
     * Gives each planner session's read_file call a real src/Items.kt to read.
     */
    private val folder = Files.createTempDirectory("workspace").also {
        it.resolve("src").createDirectories().resolve("Items.kt").writeText("fun items() = listOf(\"Pen\")\n")
    }

    /** One planner session: it reads the code, submits one test [title] through the found screens, and is done. */
    private fun session(title: String, group: String = "Items") = listOf(
        """{"tool_calls": [{"name": "read_file", "arguments": {"path": "src/Items.kt"}}]}""",
        """{"tool_calls": [{"name": "submit_tests", "arguments": {"reply": "One flow.", "groups": [{"name": "$group", "tests": [""" +
            """{"title": "$title", "kind": "web", "priority": "high", "category": "happy path", "steps": [{"text": "Click 'Items'"}, """ +
            """{"text": "See 'Pen'", "check": true, "basis": "seen"}], "screens": ["/items"], "notes": "The pen is listed."}]}]}}]}""",
        """{"tool_calls": [{"name": "done", "arguments": {"summary": "Planned."}}]}""",
    )
    /** The scan's explore finds no use case: the engineer skips the map's one part, the explorers and the review find nothing. */
    private val explore = listOf(
        """{"tool_calls": [{"name": "skip_part", "arguments": {"name": "Items", "why": "A list to read."}}]}""",
    ) + List(5) { """{"tool_calls": [{"name": "done", "arguments": {"summary": "Nothing."}}]}""" }
    /**
     * The script has 15 lines: 6 explore replies, one skip_part and five done, then 3 sessions of
     * 3 replies each.
     */
    private val model = ModelStandIn(
        folder.resolve("script.jsonl").also { it.writeText((explore + session("See the pen") + session("Open the items") + session("Buy it", "Buy a pen")).joinToString("\n")) }, 0,
    ).start()
    /**
     * A key and a model name are set, so AI counts as on for this server.
     */
    private val server = ServerFixture(Settings(aiBaseUrl = model.baseUrl, aiKey = "key", aiModel = "stand-in"))
    private val project = server.project(folder, mapOf("kind" to "web", "origin" to "http://127.0.0.1:${app.address.port}", "signIn" to "none"))

    @AfterTest
    fun close() {
        server.close()
        model.close()
        app.stop(0)
        folder.toFile().deleteRecursively()
    }

    /** The project's scan once [until] holds for it. */
    private fun scan(until: (JsonNode) -> Boolean): JsonNode {
        // Polls up to 600 times at 50 ms each, about 30 seconds, and returns the first snapshot
        // for which until holds.
        repeat(600) { server.call("GET", "scans/$project").json.let { if (until(it)) return it }; Thread.sleep(50) }
        error("The scan did not get there.")
    }

    @Test
    fun `a finished scan with no use cases has its tests planned and saved, and tests are generated from a conversation`() {
        server.call("POST", "scans/$project")
        // Also stops waiting on a planMessage, so a planning failure ends the wait and shows up in
        // the next assert.
        val scan = scan { it["plannedTests"].asInt() > 0 || !it["planMessage"].isNull }
        assertEquals("done" to 1, scan["state"].asString() to scan["plannedTests"].asInt(), scan.toString())
        val cases = server.call("GET", "cases?project=$project").json
        assertEquals(listOf("See the pen"), cases.values().map { it["definition"]["title"].asString() }, cases.toString())
        // An empty message list is refused with 400.
        assertEquals(400, server.call("POST", "scans/$project/generate", mapOf("messages" to emptyList<Any>())).code)
        val generated = server.call("POST", "scans/$project/generate", mapOf("messages" to listOf(mapOf("role" to "person", "text" to "Test the items."))))
        assertEquals(200, generated.code, generated.text)
        assertEquals("Open the items" to 2, generated.json["tests"][0]["title"].asString() to generated.json["scanned"].asInt(), generated.text)
        // The conversation's request to the model includes the test already saved, "See the pen".
        assertTrue(model.requests.last { "Test the items." in it }.contains("See the pen"))
        // A use-case plan: tests planned for the chosen use cases replace the planned ones, each filed under its use case.
        assertEquals(409, server.call("POST", "scans/$project/use-case-plan", mapOf<String, Any>()).code)
        // A walked use case's passed steps are saved as its test.
        val step = mapOf("intent" to "0", "step" to mapOf("action" to "see text", "value" to "Pen"), "passed" to true)
        // A walked use case with one passed "see text" step, to be saved as the test "Find the
        // pen".
        val walked = mapOf("id" to "uc-2", "title" to "Find the pen", "foundBy" to "scan", "state" to "walked", "steps" to listOf(step))
        // Adding uc-1 takes the third planner session, so "Buy it" is filed under uc-1.
        val applied = server.call("POST", "scans/$project/use-case-plan", mapOf("added" to listOf(mapOf("id" to "uc-1", "title" to "Buy a pen")), "walked" to mapOf("Items" to listOf(walked))))
        // planning is true because the plan is applied in the background, so the test waits for it
        // to clear.
        assertTrue(applied.json["planning"].asBoolean(), applied.text)
        scan { !it["planning"].asBoolean() }
        val planned = server.call("GET", "cases?project=$project").json.values().map { it["definition"].let { d -> d["title"].asString() to d["useCase"].asString() } }
        // "See the pen" is gone, since the use-case plan replaced the planned tests.
        assertEquals(setOf("Buy it" to "uc-1", "Find the pen" to "uc-2"), planned.toSet())
    }
}
