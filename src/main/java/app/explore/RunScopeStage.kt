/*
 * Runs a spec as a tracked work item, writes a verdict or error entry into the session chat, and
 * always clears the running flag. When the run did not pass and judging is on, it then launches a
 * follow-up turn asking the agent to judge. Inner catches settle the tracker and rethrow; outer
 * catches turn failures into chat entries.
 */
package app.explore

import com.altatix.client.response.TestChatEntry
import com.altatix.client.response.TestChatResponse
import com.altatix.client.response.TestProjectResponse
import com.altatix.notification.Work
import java.util.concurrent.CancellationException

internal class RunScopeStage(
    private val service: TestChatService,
    private val project: TestProjectResponse,
    private val session: TestChatSession,
    private val judgeOnFailure: Boolean,
) {
    internal suspend fun runScope() {
        // Set when the run did not pass; triggers a follow-up turn below.
        var needsJudging = false
        try {
            val tracker = service.progressTracker
            val work = Work("test-agent", "Test run", project.root)
            // The inner catches settle this context on failure and rethrow, so the outer handlers
            // still record an entry.
            val runContext = tracker.begin(work)
            try {
                val outcome = service.executeRun(session, project)
                // For example, 3 steps and no plan give "All 3 steps passed: the test."
                if (outcome.status == "passed") {
                    val count = outcome.steps.size
                    val title = session.state.value.plan?.title ?: "the test"
                    session.appendEntry(
                        TestChatEntry(
                            0,
                            kind = "verdict",
                            text = "All $count steps passed: $title.",
                            outcome = "passed",
                            timestamp = service.clockMillis()
                        )
                    )
                }
                needsJudging = outcome.status != "passed"
                runContext.complete(TestChatPrompts.describeRun(outcome))
            } catch (e: CancellationException) {
                // Cancellation and interruption mark the work cancelled, not failed.
                runContext.cancel()
                throw e
            } catch (e: InterruptedException) {
                runContext.cancel()
                throw e
            } catch (e: Throwable) {
                // Errors that are not Exceptions pass both outer catches and propagate after the
                // finally.
                runContext.fail(ErrorMapper.map(e))
                throw e
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation keeps propagating to the caller.
            session.appendEntry(TestChatEntry(0, kind = "error", text = "Stopped.", timestamp = service.clockMillis()))
            throw e
        } catch (e: Exception) {
            // "timeout\nat X" gives "timeout"; a null message falls back to the class name.
            val line = e.message?.lineSequence()?.firstOrNull() ?: e::class.simpleName
            session.appendEntry(
                TestChatEntry(
                    0,
                    kind = "error",
                    text = "The run stopped: $line",
                    timestamp = service.clockMillis()
                )
            )
        } finally {
            session.updateResponse { resetResponse(it) }
        }
        // Cancellation never reaches this check.
        if (needsJudging && judgeOnFailure) {
            service.launchTurnWithNote(
                session,
                project,
                "The spec of the confirmed plan ran and did not pass (the run is above, and in the live state). Judge it: if the test is wrong, fix it with write_spec and run it with run_spec; if the app is wrong, report bug; if it could not run, report could-not-run."
            )
        }
    }

    private fun resetResponse(state: TestChatResponse): TestChatResponse {
        return state.copy(running = false)
    }
}
