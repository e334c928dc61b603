/*
 * Tests a chat agent against ModelStandIn, a scripted model server fed a JSONL file, where each
 * line is one scripted reply. With Settings that give only a base URL, the drafter throws AI_OFF.
 * With a model name set, the test checks the drafter's parsed reply and drafts.
 */
package app.explore

import com.altatix.testpilot.agent.drafter.UseCaseDraftRequest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import stubs.ModelStandIn
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ChatAgentTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `with AI off a chat agent fails with AI_OFF before any request`() = runBlocking {
        ModelStandIn(Files.writeString(dir.resolve("script.jsonl"), """{"text": "never"}"""), 0).start().use { model ->
            val off = AgentContext(Settings(aiBaseUrl = model.baseUrl))
            val error = assertFailsWith<UserFacingError> { UseCaseDraftAgent(off).transform(UseCaseDraftRequest("Add a client")) }
            assertEquals("AI_OFF", error.code)
            // Zero requests shows that the AI_OFF check runs before any call to the model, not as
            // a result of a failed reply.
            assertEquals(0, model.requests.size)
        }
    }

    @Test
    fun `the use-case drafter gets its parsed answer from the model`() = runBlocking {
        val answer = """{"text": {"reply": "One to add.", "use_cases": [{"title": "Add a client", "start": "/nowhere"}]}}"""
        ModelStandIn(Files.writeString(dir.resolve("script.jsonl"), answer), 0).start().use { model ->
            val context = AgentContext(Settings(aiBaseUrl = model.baseUrl, aiModel = "stand-in"))
            val drafts = UseCaseDraftAgent(context).transform(UseCaseDraftRequest("Test adding a client"))
            assertEquals("One to add.", drafts.reply)
            // The model's start "/nowhere" comes back as null.
            assertEquals(listOf("Add a client" to null), drafts.drafts.map { it.title to it.start })
            // The same draft is flagged notInCode.
            assertEquals(true, drafts.drafts.single().notInCode)
        }
    }
}
