package app.explore

import com.altatix.client.Json
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import stubs.ModelStandIn
import tools.jackson.databind.JsonNode

/** Explores with AI on: the engineer and the explorers are the model stand-in, scripted; the app is one page. */
class WebExploreTest {
    /** The app under test: a start page whose "Items" link shows the items in place, and a small form. */
    private val app = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // Only the root path gets the shop page. Its script shows the hidden list when the hash
        // becomes #items, so clicking Items reveals Pen without loading a new page.
        createContext("/") { exchange ->
            exchange.answer(
                if (exchange.requestURI.path != "/") "<html><body>Not here</body></html>" else """<!doctype html><html><head><title>Shop</title></head><body>
                <h1>Shop</h1><a href="#items">Items</a><div id="items" hidden><ul><li>Pen</li></ul></div>
                <form><input aria-label="Name"><button type="button">Add</button></form>
                <script>addEventListener('hashchange', () => { document.getElementById('items').hidden = location.hash !== '#items' })</script>
                </body></html>""",
            )
        }
        start()
    }
    private val folder = Files.createTempDirectory("workspace").also {
        it.resolve("src").createDirectories().resolve("App.tsx").writeText("export const App = () => <h1>Shop</h1>;\n")
    }
    private val script = folder.resolve("script.jsonl")
    private val model = ModelStandIn(script, 0).start()
    private val server = ServerFixture(Settings(aiBaseUrl = model.baseUrl, aiKey = "key", aiModel = "stand-in"))
    private val project = server.project(folder, mapOf("kind" to "web", "origin" to "http://127.0.0.1:${app.address.port}", "signIn" to "none"))

    @AfterTest
    fun close() {
        server.close()
        model.close()
        app.stop(0)
        folder.toFile().deleteRecursively()
    }

    /**
     * One reply with a single tool call, as one JSON line.
     */
    private fun call(tool: String, args: Map<String, Any> = emptyMap()) = Json.write(mapOf("tool_calls" to listOf(mapOf("name" to tool, "arguments" to args))))

    /** The engineer drafts "See the items" and accounts for the form's parts, then derives no persona. */
    private val draft = listOf(
        call("propose_use_case", mapOf("title" to "See the items", "evidence" to listOf("src/App.tsx:1"), "start" to "/", "from" to listOf("Items"))),
        call("skip_part", mapOf("name" to "Name", "why" to "A field of the form.")),
        call("skip_part", mapOf("name" to "Add", "why" to "The form's button.")),
        call("done", mapOf("summary" to "Drafted.")),
        call("done", mapOf("summary" to "No personas.")),
    )

    /** An explorer walks [title]: opens the items and sees the pen. */
    private fun walk(title: String) = listOf(
        call("begin_use_case", mapOf("title" to title)),
        call("click", mapOf("role" to "link", "name" to "Items", "intent" to "Open the items")),
        call("verify", mapOf("text" to "Pen", "intent" to "See the pen")),
        call("note_use_case", mapOf("observed" to "The list shows the pen.", "state" to "walked")),
        call("done", mapOf("summary" to "Walked.")),
    )

    private fun ended(): JsonNode = server.endedScan(project)

    /**
     * Exactly one use case in the coverage must have the id, or single throws.
     */
    private fun useCase(scan: JsonNode, id: String) = scan["coverage"]["useCases"].values().single { it["id"].asString() == id }

    @Test
    fun `an explore with AI drafts a use case, walks it in the browser and files it, and confirmed use cases are walked in a new explore`() {
        // Twelve replies: the draft's five, the walk's five, then two more done calls.
        script.writeText((draft + walk("See the items") + call("done", mapOf("summary" to "Nothing more.")) + call("done", mapOf("summary" to "Reviewed."))).joinToString("\n"))
        val id = server.call("POST", "scans/$project").json["id"].asString()
        val scan = ended()
        assertEquals("done", scan["state"].asString(), scan.toString())
        val walked = useCase(scan, "UC1")
        // The recorded steps start with a navigate to the start path, which the script never asked
        // for, and verify is recorded as see text.
        assertEquals(listOf("walked", "navigate", "click", "see text"), listOf(walked["state"].asString()) + walked["steps"].values().map { it["step"]["action"].asString() }, walked.toString())
        assertTrue(walked["replayed"].asBoolean(), walked.toString())
        // The explore's first kept screen and the use case's first step image can both be fetched;
        // the image path is encoded as one segment.
        assertEquals(200, server.call("GET", "scans/$project/$id/screens/0").code)
        assertEquals(200, server.call("GET", "scans/$project/$id/use-cases/${encode("UC1/step-01.jpg")}").code)
        val filed = server.call("GET", "use-cases/$project").json["useCases"].values()
        // The walked use case is filed in the book with a walked sighting.
        assertTrue(filed.any { it["title"].asString() == "See the items" && it["sightings"][0]["state"].asString() == "walked" }, filed.toString())

        // A confirmed use case is a charter: the explorer walks it in a new explore, the engineer reviews it.
        // The stand-in goes on from where its script stopped.
        script.writeText(script.readText() + "\n" + (walk("Buy a pen") + call("done", mapOf("summary" to "Reviewed."))).joinToString("\n"))
        // Cleared so that first() is a request of the new explore.
        model.requests.clear()
        val confirmed = server.call("POST", "scans/$project/use-cases", mapOf("useCases" to listOf(mapOf("id" to "uc-9", "title" to "Buy a pen", "start" to "/"))))
        // The reply's message counts the use cases being confirmed.
        assertEquals("Confirming 1 use case in the app", confirmed.json["message"].asString(), confirmed.text)
        val charter = useCase(ended(), "uc-9")
        // A confirmed use case is found by person, not by the engineer's draft.
        assertEquals("walked" to "person", charter["state"].asString() to charter["foundBy"].asString(), charter.toString())
        // Its start is a screen the crawl kept: the walk begins with the navigate that reached it, and replays.
        assertEquals(listOf("navigate", "click", "see text"), charter["steps"].values().map { it["step"]["action"].asString() }, charter.toString())
        assertTrue(charter["replayed"].asBoolean(), charter.toString())
        assertTrue(model.requests.first().contains("The person asked for this use case"))
    }

    @Test
    fun `an explorer's tools are refused off the app and by the guard, and a failing session is tried again, then reported`() {
        // The explorer's session ends on the model's failure once the script has run out.
        script.writeText(
            (draft + call("open", mapOf("path" to "https://example.com/")) + call("click", mapOf("role" to "textbox", "name" to "Name"))).joinToString("\n"),
        )
        // After the draft, the explorer tries to open a page off the app and to click a textbox;
        // then the script is out, and each further model request gets 400.
        server.call("POST", "scans/$project")
        val findings = ended()["coverage"]["findings"].values().map { it["text"].asString() }
        // Requests after the draft's carry the results of the explorer's tools, where both
        // refusals are sent back.
        val results = model.requests.drop(draft.size).joinToString()
        assertTrue("is not a page of this app" in results && "a textbox holds a value" in results, results)
        // The first failure is retried later in the round, and the second is reported as failed
        // again.
        assertTrue(findings.any { "See the items\") failed:" in it && "tried again later in the round" in it }, findings.toString())
        assertTrue(findings.any { "See the items\") failed again:" in it }, findings.toString())
    }
}
