/*
 * Builds the closing agent turn: a prompt assembled from the response, session and project, plus
 * the session's attachment contents, handed to the agent together with a way to build live blocks.
 */
package app.explore

import com.altatix.ai.session.SessionEnd
import com.altatix.client.response.TestChatResponse
import com.altatix.client.response.TestProjectResponse

internal class EndSessionStage(
    private val agent: AgentSession,
    private val response: TestChatResponse,
    private val session: TestChatSession,
    private val project: TestProjectResponse,
    private val userMessage: String,
    private val service: TestChatService,
) {
    internal suspend fun endSession(): SessionEnd {
        val message = TestChatPrompts.buildMessage(
            response,
            session.root,
            project.path,
            userMessage,
            session.pages.toMap(),
            session.readFiles.toList()
        )
        // A function reference, so blocks are computed only when invoked and reflect session state
        // at that moment, not now.
        val buildBlocks = BuildBlocksStage(session)::buildBlocks
        val contents = service.readAttachments(session.attachments.toList())
        return agent.run(message, buildBlocks, contents = contents)
    }
}
