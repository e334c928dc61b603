package app.explore

import com.altatix.ai.session.SessionEnd
import com.altatix.client.response.TestChatEntry
import com.altatix.client.response.TestChatResponse
import com.altatix.client.response.TestProjectResponse
import com.altatix.notification.Work
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

/**
 * Runs one agent session to a finished response.
 *
 * The session runs under a progress entry. A stop is recorded as a "Stopped."
 * entry and rethrown; any other error becomes an error entry. Either way the
 * response is then marked as no longer running. After a run that was not
 * stopped, a pending action, if one is set, is cleared and run.
 */
internal class AgentSessionRunner(
    private val agent: TestChatService,
    private val response: TestProjectResponse,
    private val session: TestChatSession,
    private val note: String,
) {
    /**
     * Inner catches settle the progress entry; outer catches settle the chat. Errors that are not
     * Exceptions still escape after the finally block.
     */
    suspend fun runSuspend(scope: CoroutineScope) {
        try {
            val tracker: WorkTracker = agent.progressTracker
            val work = Work("test-agent", "Test agent", response.root)
            val progress = tracker.begin(work)
            try {
                val end: SessionEnd = agent.runAgentSession(session, response, note)
                progress.complete(agent.summarizeEnd(end))
            } catch (stopped: CancellationException) {
                progress.abort()
                throw stopped
            } catch (stopped: InterruptedException) {
                progress.abort()
                throw stopped
            } catch (expected: Throwable) {
                progress.fail(ErrorMapper.map(expected))
                // Rethrown so the outer handler also adds an error entry to the chat.
                throw expected
            }
        } catch (stopped: CancellationException) {
            session.appendEntry(
                TestChatEntry(
                    id = 0,
                    kind = "error",
                    text = "Stopped.",
                    timestamp = agent.clockMillis(),
                ),
            )
            throw stopped
        } catch (stopped: InterruptedException) {
            // An interrupt is a stop too: recorded, rethrown, and no pending action runs after it.
            session.appendEntry(TestChatEntry(id = 0, kind = "error", text = "Stopped.", timestamp = agent.clockMillis()))
            throw stopped
        } catch (expected: Exception) {
            val reason = expected.message?.lineSequence()?.firstOrNull()
                ?: expected::class.simpleName
            session.appendEntry(
                TestChatEntry(
                    id = 0,
                    kind = "error",
                    text = "The agent stopped: $reason",
                    timestamp = agent.clockMillis(),
                ),
            )
        } finally {
            // Runs on stop as well, so the response never stays marked running.
            session.updateResponse { it.markIdle() }
        }
        // Run the pending action once, clearing it first.
        val pending = session.pendingAction
        if (pending != null) {
            // Cleared before the call, so an action that sets a new pending action keeps it.
            session.pendingAction = null
            pending()
        }
    }

    /** Marks the response as no longer running. */
    private fun TestChatResponse.markIdle(): TestChatResponse =
        copy(running = false)
}
