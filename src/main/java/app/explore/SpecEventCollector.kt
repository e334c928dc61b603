/*
 * Turns a stream of SpecEvent values into step results, live run-state updates and final error and
 * status strings for one test case. Each finished step is added to the caller-owned events list
 * and, when updateFlow is set, the run stored under response.id in testPilotService.runState is
 * replaced with a fresh "running" snapshot. Console logs are added to that entry's stepLogs.
 * Failed and CouldNotRun events write errorMessage, and Ended reads it, so a Failed event only
 * changes the status if it arrives before Ended.
 */
package app.explore

import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecStatus
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestStepLogResponse
import com.altatix.client.response.TestStepResultResponse
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SpecEventCollector(
    private val events: MutableList<TestStepResultResponse>,
    private val request: TestCaseRequest,
    private val updateFlow: Boolean,
    private val testPilotService: TestPilotService,
    private val errorMessage: Ref.ObjectRef<String?>,
    private val status: Ref.ObjectRef<String?>,
    private val response: TestCaseResponse,
    private val makeRun: (String, List<TestStepResultResponse>) -> TestRunResponse,
) : FlowCollector<SpecEvent> {
    override suspend fun emit(value: SpecEvent) {
        val event = value
        when (event) {
            is SpecEvent.StepEnded -> {
                // A step counts as passed exactly when its error is null, and every step is
                // recorded with action "step" and the request's origin as its url.
                events.add(
                    TestStepResultResponse(
                        index = event.index,
                        name = event.title,
                        action = "step",
                        url = request.origin,
                        passed = event.error == null,
                        error = event.error,
                        elapsedMs = event.durationMs,
                    ),
                )
                if (updateFlow) {
                    testPilotService.runState.update {
                        // The list is passed through toList, so the published run is a copy that
                        // later additions to events do not change.
                        it + (response.id to makeRun("running", events.toList()))
                    }
                }
            }
            is SpecEvent.ConsoleLog -> {
                if (updateFlow) {
                    // mapValues never adds keys, so a log that arrives before any StepEnded has
                    // published an entry for response.id is dropped.
                    testPilotService.runState.update { activeRuns ->
                        activeRuns.mapValues { (id, active) ->
                            if (id == response.id) {
                                active.copy(
                                    stepLogs =
                                        active.stepLogs +
                                            TestStepLogResponse(
                                                message = event.message,
                                                level = event.level,
                                                time = event.timestamp,
                                                source = event.source,
                                            ),
                                )
                            } else {
                                active
                            }
                        }
                    }
                }
            }
            is SpecEvent.Failed -> {
                val line = event.line?.let { " (line $it of the test)" }.orEmpty()
                errorMessage.element = "${event.message}$line"
            }
            is SpecEvent.Ended ->
                status.element = when {
                    event.status == SpecStatus.PASSED -> "passed"
                    // The tag check comes before the FAILED and TIMED_OUT branch, so a failed or
                    // timed-out spec whose message contains any of connectionErrorMarkers is reported as
                    // "error". Only PASSED takes precedence over it.
                    errorMessage.element?.let { message ->
                        TestPilotService.connectionErrorMarkers.any { message.contains(it) }
                    } == true -> "error"
                    // Any other status, or a FAILED or TIMED_OUT status whose message matched a
                    // marker above, ends as "error".
                    event.status == SpecStatus.FAILED ||
                        event.status == SpecStatus.TIMED_OUT -> "failed"
                    else -> "error"
                }
            is SpecEvent.CouldNotRun -> errorMessage.element = event.reason
            else -> Unit
        }
    }
}
