/*
 * Turns a tool call into a question entry: the question text and its option list come from the
 * call's arguments and go into the conversation stamped with the agent's current time.
 */
package app.explore

import app.explore.TestChatService.AgentToolkit
import com.altatix.client.response.TestChatEntry
import com.altatix.client.response.TestChatQuestion
import tools.jackson.databind.JsonNode

/** Tool handler: ask the developer a question. */
internal class AskQuestionHandler(
    private val toolkit: AgentToolkit,
    private val agent: TestChatService,
) {
    suspend fun runAskQuestion(node: JsonNode): String {
        val question = ArgReader.string(node, "question")
        val options = ArgReader.stringList(node, "options")
        toolkit.conversation.appendEntry(
            TestChatEntry(
                id = 0,
                kind = "question",
                question = TestChatQuestion(question, options),
                timestamp = agent.clockMillis(),
            ),
        )
        // Only the question is echoed back; no answer from the developer is returned here.
        return "Asked: $question"
    }
}
