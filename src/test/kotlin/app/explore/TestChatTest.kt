package app.explore

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import com.altatix.client.Json
import stubs.ModelStandIn
import tools.jackson.databind.JsonNode

class TestChatTest {
    /** The app under test: a page with a heading, a page that moved, and one that takes its time. */
    private val app = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // HttpServer routes by the longest matching prefix, so this root context also answers any
        // path that /old and /slow do not claim; its title "Shop" is what the look detail is
        // checked against.
        createContext("/") { it.answer("<html><head><title>Shop</title></head><body><h1>Items</h1></body></html>") }
        createContext("/old") { it.answer("<html><body><h1>Moved</h1></body></html>") }
        // Holds each request four seconds, so a chat whose look opens this page is still running
        // while the third test sends its messages, changes the watch and stops it.
        createContext("/slow") { Thread.sleep(4_000); it.answer("<html><body><h1>Slow</h1></body></html>") }
        // Without an executor, exchanges run on the server's one dispatcher thread, so a sleeping
        // /slow request would hold up every other page.
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        start()
    }
    private val origin = "http://127.0.0.1:${app.address.port}"
    /**
     * Starts empty; each test fills it through script before the chat's first model request.
     */
    private val script = Files.createTempFile("script", ".jsonl")
    private val model = ModelStandIn(script, 0).start()
    private val server = ServerFixture(Settings(aiBaseUrl = model.baseUrl, aiKey = "key", aiModel = "stand-in"))
    private val folder = Files.createTempDirectory("workspace").also {
        // The one source file that the first test's read_file and glob calls find.
        it.resolve("src").createDirectories().resolve("Items.tsx").writeText("export const Items = () => <h1>Items</h1>;")
    }
    /**
     * Registers the workspace as a web project on the page server's origin with no sign-in; the
     * returned string is the project key in the chat routes.
     */
    private val project = server.project(folder, mapOf("kind" to "web", "origin" to origin, "signIn" to "none"))

    @AfterTest
    fun close() {
        server.close()
        model.close()
        app.stop(0)
        folder.toFile().deleteRecursively()
    }

    /**
     * Overwrites the script with one JSON line per pair, each a single tool call, so the nth model
     * request gets the nth pair; for example, "look" to mapOf("path" to "/") becomes
     * {"tool_calls":[{"name":"look","arguments":{"path":"/"}}]}.
     */
    private fun script(vararg calls: Pair<String, Any>) =
        script.writeText(calls.joinToString("\n") { (tool, args) -> Json.write(mapOf("tool_calls" to listOf(mapOf("name" to tool, "arguments" to args)))) })

    /** The chat once its agent has stopped working (and [done] holds). */
    private fun settled(id: String, done: (JsonNode) -> Boolean = { true }): JsonNode {
        // Polls up to 600 times at 100 ms, about a minute. A snapshot counts only when running is
        // false and done also holds, so a caller can wait for the verdict or run count it expects
        // rather than the first idle moment.
        repeat(600) {
            val chat = server.call("GET", "chats/$id").json
            if (!chat["running"].asBoolean() && done(chat)) return chat
            Thread.sleep(100)
        }
        // Reached only on timeout; error throws IllegalStateException carrying the chat's latest
        // raw body.
        error("The chat is still running: ${server.call("GET", "chats/$id").text}")
    }

    private fun JsonNode.kinds(kind: String) = this["entries"].filter { it["kind"].asString() == kind }

    /**
     * Its two test.step titles are the titles of the two plan steps, and the run is checked for
     * one status per step.
     */
    private val spec = """
        import { test, expect } from '@playwright/test';

        test('the items page shows its heading', async ({ page }) => {
          await test.step('Open the items page', async () => {
            await page.goto('/');
          });
          await test.step('Check: the heading shows', async () => {
            await expect(page.getByRole('heading', { name: 'Items' })).toBeVisible();
          });
        });
    """.trimIndent()

    private val steps = listOf(
        mapOf("title" to "Open the items page"),
        mapOf("title" to "Check: the heading shows", "expect" to "The Items heading", "source" to "src/Items.tsx"),
    )

    @Test
    fun `a chat reads the code, looks at the app and proposes a plan, and once confirmed its spec is written, run and reported`() {
        // Nine replies: read, glob, look, the plan and both drafts are used before the plan is
        // shown; write_spec, run_spec and report follow confirmation.
        script(
            "read_file" to mapOf("path" to "src/Items.tsx"),
            "glob" to mapOf("pattern" to "src/**/*.tsx"),
            "look" to mapOf("path" to "/"),
            "propose_plan" to mapOf("title" to "The items page shows its heading", "steps" to steps),
            // A refused draft goes back to the agent, whose next one is kept.
            "draft_spec" to mapOf("code" to "const nothing = 1;"),
            "draft_spec" to mapOf("code" to spec),
            "write_spec" to mapOf("code" to spec),
            "run_spec" to emptyMap<String, Any>(),
            "report" to mapOf("verdict" to "passed", "summary" to "The items page shows its heading."),
        )
        // Only the id is read from the POST's reply; the agent's progress is seen by polling.
        val id = server.call("POST", "chats/$project", mapOf("text" to "Test that the items page shows its heading.")).json["id"].asString()
        val planned = settled(id)
        assertEquals("planned", planned["phase"].asString(), planned.toString())
        val tools = planned.kinds("tool")
        assertEquals("done", tools.first { it["tool"].asString() == "read_file" }["stepStatus"].asString())
        // The look detail starts with the path and the title from the root page's head.
        assertTrue(tools.first { it["tool"].asString() == "look" }["detail"].asString().startsWith("Looked at / — \"Shop\""), planned.toString())
        assertTrue("src/Items.tsx" in tools.first { it["tool"].asString() == "glob" }["detail"].asString(), planned.toString())
        assertEquals(listOf("failed", "done"), tools.filter { it["tool"].asString() == "draft_spec" }.map { it["stepStatus"].asString() })
        assertEquals(2, planned["plan"]["steps"].size())

        // An edited plan is confirmed: the agent writes the spec, runs it and reports.
        val plan = mapOf("title" to "The items page shows the Items heading", "steps" to steps)
        // The plan sent back differs from the proposed one only in its title.
        assertEquals(200, server.call("POST", "chats/$id/confirm", mapOf("plan" to plan)).code)
        // A message sent while the confirmed plan is being carried out is refused with 409.
        assertEquals(409, server.call("POST", "chats/$id/messages", mapOf("text" to "And the list?")).code)
        val reported = settled(id)
        val run = reported.kinds("run").last()["run"]
        assertEquals("passed", run["status"].asString(), reported.toString())
        assertEquals(listOf("passed", "passed"), run["steps"].toList().map { it["status"].asString() })
        assertEquals("passed", reported.kinds("verdict").single()["outcome"].asString())
        assertEquals("ran", reported["phase"].asString())
    }

    @Test
    fun `a failed run is judged and fixed by the agent, the spec re-runs, and the headless run's screen is watched`() {
        // Seven replies: the plan; a draft that opens /old and so fails; a passed report, which is
        // refused because the run failed; the bug report that stands; then the write, run and
        // passed report that the fix request uses.
        script(
            "propose_plan" to mapOf("title" to "The items page shows its heading", "steps" to steps),
            "draft_spec" to mapOf("code" to spec.replace("page.goto('/')", "page.goto('/old')")),
            "report" to mapOf("verdict" to "passed", "summary" to "Refused: the run failed."),
            "report" to mapOf("verdict" to "bug", "summary" to "The page shows no Items heading."),
            "write_spec" to mapOf("code" to spec),
            "run_spec" to emptyMap<String, Any>(),
            "report" to mapOf("verdict" to "passed", "summary" to "Fixed: the items page is at /."),
        )
        val id = server.call("POST", "chats/$project", mapOf("text" to "Test the items heading.")).json["id"].asString()
        val plan = settled(id)["plan"]
        // The unedited plan's draft runs at once; it fails, and the agent judges it.
        server.call("POST", "chats/$id/confirm", mapOf("plan" to plan))
        // Waits for the verdict entry, not just for an idle chat.
        val judged = settled(id) { it.kinds("verdict").isNotEmpty() }
        val failed = judged.kinds("run").single()["run"]
        assertEquals("failed", failed["status"].asString(), judged.toString())
        assertEquals("bug", judged.kinds("verdict").single()["outcome"].asString())
        assertEquals(200, server.call("GET", "chats/$id/files/${failed["screenshot"].asString()}").code, failed.toString())

        // The fix uses the script's last three replies and ends in a second verdict.
        assertEquals(200, server.call("POST", "chats/$id/fix").code)
        val fixed = settled(id) { it.kinds("verdict").size == 2 }
        assertEquals("passed", fixed.kinds("run").last()["run"]["status"].asString(), fixed.toString())
        assertEquals(1, fixed["fixesLeft"].asInt())
        assertEquals(409, server.call("POST", "chats/$id/fix").code)

        assertEquals(200, server.call("POST", "chats/$id/run").code)
        // Three runs by now: the failed one, the fixed one and this re-run.
        val rerun = settled(id) { it.kinds("run").size == 3 }
        assertEquals("passed", rerun.kinds("run").last()["run"]["status"].asString(), rerun.toString())
        // The frames route is a server-sent event stream; ofLines reads it lazily, so findFirst
        // returns after the first event without waiting for the stream to end.
        val frames = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("http://127.0.0.1:${server.port}${HttpApi.PREFIX}chats/$id/frames")).build(), HttpResponse.BodyHandlers.ofLines(),
        )
        assertTrue(frames.body().findFirst().get().startsWith("data: {\"jpeg\":\"/9j/"))

        // A run stopped on its way is recorded as ended.
        server.call("PUT", "chats/$id/watch", mapOf("pace" to "slow"))
        assertEquals(200, server.call("POST", "chats/$id/run").code)
        assertEquals(204, server.call("POST", "chats/$id/stop").code)
        val stopped = settled(id).kinds("run").last()["run"]
        assertEquals("could-not-run" to "The run was stopped.", stopped["status"].asString() to stopped["error"].asString())
    }

    @Test
    fun `a chat is refused bad input, watched, stopped and deleted`() {
        assertEquals(400, server.call("POST", "chats/$project", mapOf("text" to " ")).code)
        // A fixture with default settings has no AI configured, so starting a chat there gets 503;
        // use closes that fixture afterward.
        ServerFixture().use { off ->
            assertEquals(503, off.call("POST", "chats/${off.project(folder, mapOf("kind" to "web", "origin" to origin, "signIn" to "none"))}", mapOf("text" to "Test it.")).code)
        }
        assertEquals(404, server.call("GET", "chats/nothing").code)
        // The only reply is a look at /slow, which keeps the chat running for four seconds while
        // the checks below run.
        script("look" to mapOf("path" to "/slow"))
        val id = server.call("POST", "chats/$project", mapOf("text" to "Test the slow page.")).json["id"].asString()
        // Empty text gets 400 even while the chat runs, whereas a real message gets 409.
        assertEquals(400, server.call("POST", "chats/$id/messages", mapOf("text" to "")).code)
        assertEquals(409, server.call("POST", "chats/$id/messages", mapOf("text" to "Faster.")).code)
        assertEquals(400, server.call("PUT", "chats/$id/watch", mapOf("pace" to "sprint")).code)
        // Only the browser is sent; the reply shows the pace as "watch", left as it was.
        val watch = server.call("PUT", "chats/$id/watch", mapOf("browser" to "chrome")).json["watch"]
        assertEquals(listOf("chrome", "watch"), listOf(watch["browser"].asString(), watch["pace"].asString()))
        val live = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("http://127.0.0.1:${server.port}${HttpApi.PREFIX}chats/$id/live")).build(), HttpResponse.BodyHandlers.ofLines(),
        )
        // The live stream's first event is the chat's JSON, starting with its id.
        assertTrue(live.body().findFirst().get().startsWith("data: {\"id\":\"$id\""))

        assertEquals(204, server.call("POST", "chats/$id/stop").code)
        assertEquals("Stopped.", settled(id).kinds("error").last()["text"].asString())
        assertEquals(204, server.call("DELETE", "chats/$id").code)
        assertEquals(404, server.call("GET", "chats/$id").code)
    }
}
