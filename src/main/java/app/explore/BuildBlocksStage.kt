package app.explore

import com.altatix.ai.session.LiveBlock
import com.altatix.client.response.TestChatResponse

internal class BuildBlocksStage(private val session: TestChatSession) {
    /**
     * Reads the session state at call time, so blocks match the state when invoked.
     */
    internal suspend fun buildBlocks(): List<LiveBlock> {
        val response: TestChatResponse = session.state.value
        // The spec text is only sent while the response has no spec of its own.
        val detail = session.specText.takeIf { session.state.value.spec == null }
        return TestChatPrompts.liveBlocks(response, detail)
    }
}
