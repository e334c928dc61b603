/*
 * Tests that an agent session drives a scripted model through tool calls until it ends. Each test
 * writes the model's replies to a JSONL file, starts ModelStandIn on it and runs an AgentSession
 * that has one lookup tool. The assertions read the session's end (reason, summary, turns), the
 * request bodies that server recorded in order, and the steps handed to onStep. The standIn field
 * keeps the last server started, so stop closes it after each test.
 */
package app.explore

import com.altatix.ai.session.SessionBudget
import com.altatix.ai.session.SessionStep
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import stubs.ModelStandIn
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class AgentSessionTest {
    /**
     * JUnit gives each test a fresh folder here, and session writes its script file into it.
     */
    @TempDir
    lateinit var dir: Path
    /**
     * Null until session starts a server, so stop closes nothing when a test fails before that.
     */
    private var standIn: ModelStandIn? = null

    @AfterEach
    fun stop() { standIn?.close() }

    /** A session on the stand-in answering [script], one JSON line a reply. */
    private fun session(budget: SessionBudget, steps: MutableList<SessionStep>, vararg script: String): AgentSession {
        val file = Files.writeString(dir.resolve("script.jsonl"), script.joinToString("\n"))
        val model = ModelStandIn(file, 0).start().also { standIn = it }
        val context = AgentContext(Settings(aiBaseUrl = model.baseUrl, aiKey = "key", aiModel = "stand-in"))
        // The tool answers only for id "o2"; any other id throws ToolError with a hint naming o2,
        // which the first test expects to find in the model's next request.
        val lookup = ToolSpec("lookup", "Look an order up.") { args ->
            val id = ArgReader.requireString(args, "id")
            if (id != "o2") throw ToolError("No order $id: try o2.")
            "Order o2: shipped."
        }
        // onStep appends every step to the caller's list; the tests keep only the steps of kind
        // "result".
        return AgentSession(context, "test", "You look orders up.", listOf(lookup), budget = budget, onStep = { steps += it })
    }

    @Test
    fun `a tool's refusal goes back to the model, which calls again and ends with a summary`() = runBlocking {
        val steps = mutableListOf<SessionStep>()
        // Traced: lookup o1 fails and its refusal text reaches the second request (index 1),
        // lookup o2 succeeds, then the done tool ends it, giving results failed, done, done.
        val end = session(
            SessionBudget(10, 10, 60_000L), steps,
            """{"tool_calls": [{"name": "lookup", "arguments": {"id": "o1"}}]}""",
            """{"tool_calls": [{"name": "lookup", "arguments": {"id": "o2"}}]}""",
            """{"tool_calls": [{"name": "done", "arguments": {"summary": "o2 is shipped."}}]}""",
        ).run("Where is my order?")
        assertEquals("done" to "o2 is shipped.", end.reason to end.summary)
        assertTrue(standIn!!.requests[1].contains("No order o1: try o2."))
        assertEquals(listOf("failed", "done", "done"), steps.filter { it.kind == "result" }.map { it.text })
    }

    @Test
    fun `a session that runs out of turns ends on its budget`() = runBlocking {
        val call = """{"tool_calls": [{"name": "lookup", "arguments": {"id": "o2"}}]}"""
        // With the budget's first figure at 2, the session ends after two turns: the third
        // scripted reply is never asked for, so the server records two requests.
        val end = session(SessionBudget(2, 10, 60_000L), mutableListOf(), call, call, call).run("Look.")
        assertEquals(listOf("budget", "2"), listOf(end.reason, end.turns.toString()))
        assertEquals(2, standIn!!.requests.size)
    }

    @Test
    fun `the goal check sends the model back once`() = runBlocking {
        var checks = 0
        // beforeDone objects only on its first check (checks is 0), so "All done." is sent back
        // with that message in the second request, and the later plain text ends the session with
        // reason "said".
        val end = session(
            SessionBudget(10, 10, 60_000L), mutableListOf(),
            """{"text": "All done."}""",
            """{"tool_calls": [{"name": "lookup", "arguments": {"id": "o2"}}]}""",
            """{"text": "o2 is shipped."}""",
        ).run("Where is o2?", beforeDone = { if (checks++ == 0) "Look the order up first." else null })
        assertEquals("said" to "o2 is shipped.", end.reason to end.summary)
        assertTrue(standIn!!.requests[1].contains("Look the order up first."))
    }
}
