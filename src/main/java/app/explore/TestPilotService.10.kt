package app.explore

import com.altatix.automator.spec.SpecRun
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestDiagnosisResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestStepResultResponse
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class TestPilotService(
    private val caseStore: StubTestCaseStore = StubTestCaseStore(),
    private val plans: PlanEditService = PlanEditService.default(),
    private val launcher: PlaywrightLauncher,
    private val driverFactory: DriverSession = DefaultDriverSession(),
    private val clock: () -> Long = System::currentTimeMillis,
    private val factReader: FactReader? = null,
    private val freshnessReader: FreshnessReader? = null,
    private val freshnessWriter: FreshnessWriter? = null,
    private val sourceReader: SourceReader? = null,
) : TestpilotService {
    // Runs that are in progress, keyed by test case id.
    private val mutableRuns = MutableStateFlow<Map<String, TestRunResponse>>(emptyMap())

    private interface CaseRunner {
        suspend fun run(testCase: TestCaseResponse): TestRunResponse

        suspend fun runAll(testCase: TestCaseResponse, code: String): List<TestRunResponse>

        suspend fun cleanUp(testCase: TestCaseResponse)
    }

    /**
     * Runs one test case and returns its record, publishing it as a running
     * entry while in progress. A case backed by Playwright code only runs
     * when a launcher is set up; otherwise it reports an error step instead
     * of failing.
     */
    private suspend fun runTestCase(
        testCase: TestCaseResponse,
        code: String,
        fileName: String?,
        publish: Boolean,
    ): TestRunResponse {
        val definition = testCase.definition
        val runId = UUID.randomUUID().toString()
        val startedAt = clock()
        // The expected count comes from parsing the code, not from the events received.
        val expectedSteps = SpecParser.parseSteps(code).size
        // Every record from this run shares one run id and start time.
        val respond: (String, List<TestStepResultResponse>) -> TestRunResponse = { status, steps ->
            newRunResponse(runId, testCase, definition, startedAt, status, steps, expectedSteps, fileName)
        }

        // Without an event source the run is never published and returns an error record at once.
        val live = launcher.eventSource
            ?: return respond(
                STATUS_ERROR,
                listOf(
                    TestStepResultResponse(
                        step = 0,
                        action = "Run the test",
                        kind = "spec",
                        target = definition.origin,
                        passed = false,
                        error = "Tests kept as code cannot run here: Playwright's runner is not set up.",
                    ),
                ),
            )

        val project = testCase.project
        val origin = definition.origin
        val driverDescription = driverFactory.describe(project, origin)
        val steps = mutableListOf<TestStepResultResponse>()
        var firstFailure: String? = null
        // Starts as error, so a flow that ends without RunCompletedEvent reports an error. A
        // RunFailedEvent after completion sets it back to error.
        var outcome = STATUS_ERROR

        if (publish) {
            // Keyed by case id, so a second run of the same case overwrites the first one's entry.
            mutableRuns.update { it + (testCase.id to respond("running", emptyList())) }
        }
        try {
            val sessionFile = driverDescription?.session
            val infraRun =
                SpecRun(
                    code = code,
                    origin = origin,
                    sessionFile = if (sessionFile != null && Files.exists(sessionFile)) sessionFile else null,
                )
            val events: Flow<SpecEvent> = live(infraRun)
            events.collect { event ->
                when (event) {
                    is StepEvent -> {
                        steps.add(
                            TestStepResultResponse(
                                step = steps.size,
                                action = event.title,
                                kind = "spec",
                                target = definition.origin,
                                passed = event.outcome == "expected",
                                passedString = null,
                                issue = null,
                                diagnosis = null,
                                fact = null,
                                confidence = null,
                                durationMs = null,
                                retryHistory = null,
                                source = null,
                                error = if (event.outcome == "expected") null else event.message,
                            ),
                        )
                        if (publish) {
                            // Publishes a snapshot because the list keeps growing while events
                            // arrive.
                            mutableRuns.update { it + (testCase.id to respond("running", steps.toList())) }
                        }
                    }
                    is ConsoleLogEvent -> {
                        if (publish) {
                            // Only updates an existing entry for this case. If there is no entry,
                            // mapValues adds nothing, so the log is dropped.
                            mutableRuns.update { activeRuns ->
                                activeRuns.mapValues { (id, active) ->
                                    if (id == testCase.id) {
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
                    is RunFailedEvent -> {
                        outcome = STATUS_ERROR
                        // Keeps only the first failure message; later ones are ignored.
                        if (firstFailure == null) firstFailure = event.message
                    }
                    RunCompletedEvent -> outcome = STATUS_PASSED
                    RunStartedEvent -> Unit
                }
            }
        } catch (throwable: Throwable) {
            // Clears the running entry on any throwable, including cancellation, before
            // rethrowing, so no stale running entry is left.
            if (publish) mutableRuns.update { it - testCase.id }
            throw throwable
        }
        // The finished record is only returned here; the running entry is removed rather than
        // replaced.
        if (publish) mutableRuns.update { it - testCase.id }

        // Adds a failing step when the run did not pass but no recorded step failed, so the record
        // always shows a failure. An empty step list counts as all passed, so a run that fails
        // before any step event gets this as step 0.
        if (outcome != STATUS_PASSED && steps.all { it.passed }) {
            steps.add(
                TestStepResultResponse(
                    step = steps.size,
                    action = "Run the test",
                    kind = "spec",
                    target = origin,
                    passed = false,
                    error = firstFailure ?: "The test did not pass.",
                ),
            )
        }
        return respond(outcome, steps.toList())
    }

    /**
     * Reads the fact file of the first failed step and diagnoses the failure.
     * Only runs with a failed step whose web step names a fact file get one,
     * and only when a fact reader is set up.
     */
    private suspend fun diagnoseFailure(
        request: TestCaseRequest,
        response: TestRunResponse,
    ): TestDiagnosisResponse? {
        val reader = factReader ?: return null
        val index = response.steps.indexOfFirst { !it.passed }
        if (index < 0) return null
        // Assumes run steps and web steps line up by position; a failed index past the web steps
        // gives no diagnosis.
        val step = request.web.getOrNull(index) ?: return null
        val factRef = step.fact ?: return null
        val file = factRef.file ?: return null
        val factFile = reader.readFacts(file)
        return TestDiagnoser.diagnose(index, step, factFile?.facts)
    }

    companion object {
        private const val STATUS_PASSED = "passed"
        private const val STATUS_ERROR = "error"
    }
}
