package app.explore

import com.altatix.client.request.TestWebStep
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestStepResultResponse
import com.altatix.testpilot.web.CodeBehind
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * The test service: runs test cases in a browser session and tracks the runs executing in this
 * process.
 */
class TestPilotService(
    private val caseStore: TestCaseStore,
    private val launcher: TestPlanLauncher,
    private val driverFactory: BrowserDriverFactory,
    private val clock: () -> Long = System::currentTimeMillis,
) : TestpilotService {

    /**
     * At most five test cases run at once across this service; further callers suspend until a
     * permit is released.
     */
    private val semaphore = Semaphore(permits = 5)

    /** In-memory overlay of runs executing in this process. */
    private val mutableRuns = MutableStateFlow<Map<String, TestRunResponse>>(emptyMap())

    private interface CaseExecutor {
        suspend fun run(testCase: TestCaseResponse): TestRunResponse

        suspend fun runAll(testCase: TestCaseResponse, source: String): List<TestRunResponse>

        suspend fun finish(testCase: TestCaseResponse)
    }

    companion object

    // --- execution ---

    /**
     * Runs a test case while holding a permit of the concurrency semaphore. Returns the run and the
     * web steps it recorded (null when the run recorded none).
     */
    private suspend fun runTestCase(
        testCase: TestCaseResponse, source: String, codeBehind: CodeBehind, publish: Boolean
    ): Pair<TestRunResponse, List<TestWebStep>?> = semaphore.withPermit {
        val definition = testCase.definition
        // A case that carries a plan spec is run from that spec.
        definition.spec?.let { spec ->
            return runSpec(testCase, spec, source, publish) to null
        }
        val intentOnly = TestCaseMapper.isIntentOnly(definition)
        val runId = UUID.randomUUID().toString()
        // Without a configured output directory, each run gets a fresh temporary directory, and
        // its files go under runs/<runId> inside it.
        val out = launcher.outputDirectory ?: Files.createTempDirectory("testpilot")
        val runOut = out.resolve("runs").resolve(runId)
        // The first screen that starts with "/" is the start page, else the root, so a screen list
        // of ["login", "/home"] opens "/home".
        val startPath = definition.screens.firstOrNull { it.startsWith("/") } ?: "/"

        val startedAt = clock()
        // Open the browser session. A failure to open ends the run as an error instead of
        // failing the request.
        val session = try {
            val sessionRunner = launcher.sessionRunner
            sessionRunner(definition.origin, startPath, runOut, driverFactory.streamer(testCase.project, definition.origin))
        } catch (e: IllegalArgumentException) {
            // A bad argument from the session runner fails the request with status 422 instead of
            // producing an error run.
            throw ApiRequestException(422, e.message ?: "")
        } catch (e: CancellationException) {
            // Cancellation must propagate: the broader catch below would otherwise record a
            // cancelled coroutine as an error run.
            throw e
        } catch (e: Exception) {
            // First non-blank line of the message, else the exception's class name.
            val cause = if (e is SignInException) e.message else
                e.message?.lineSequence()?.firstOrNull { it.isNotBlank() }?.removePrefix("Error: ")?.take(300)
                    ?: e::class.simpleName
            // The error run carries one failed step numbered 0, so callers can see why no step
            // ran.
            return TestRunResponse(
                id = runId, caseId = testCase.id, project = testCase.project, title = definition.title, origin = definition.origin,
                status = "error", startedAt = startedAt, finishedAt = clock(), output = "",
                results = listOf(
                    TestStepResultResponse(
                        number = 0, description = if (e is SignInException) "Sign in" else "Open $startPath in Chrome",
                        kind = "navigate", url = definition.origin + startPath,
                        passed = false, evidence = if (e is SignInException) cause else "Could not open the app: $cause",
                    ),
                ),
                stepCount = definition.intents.size.coerceAtLeast(definition.web.size), source = source,
            ) to null
        }
        // Publish the run as in flight before driving the session.
        val live = TestRunResponse(
            id = runId, caseId = testCase.id, project = testCase.project, title = definition.title, origin = definition.origin,
            status = "running", startedAt = startedAt, finishedAt = startedAt, output = "",
            results = emptyList(), stepCount = definition.intents.size.coerceAtLeast(definition.web.size), source = source,
        )
        if (publish) mutableRuns.update { it + (testCase.id to live) }

        // Each progress report replaces the case's live entry with the results so far. Entries are
        // keyed by case id, so only one live entry per case is kept.
        val publishInProgress = { results: List<TestStepResultResponse> ->
            if (publish) mutableRuns.update { it + (testCase.id to live.copy( results = results)) }
        }

        val result = try {
            session.use { session ->
                if (intentOnly) {
                    WebRunner.run(
                        session = session, spec = definition, options = launcher.options!!,
                        runId = runId, excerpts = codeBehind.excerpts,
                        onProgress = publishInProgress,
                        loadedContext = codeBehind.facts,
                    )
                } else {
                    WebRunner.runSteps(session, definition, runId = runId, onStepCompleted = publishInProgress)
                }
            }
        } finally {
            // Removing the entry in finally keeps a run that throws or is cancelled from staying
            // "running".
            if (publish) mutableRuns.update { it - testCase.id }
        }

        val (status, results, webSteps) = result

        val run = TestRunResponse(
            id = runId, caseId = testCase.id, project = testCase.project, title = definition.title, origin = definition.origin,
            status = status, startedAt = startedAt, finishedAt = clock(), output = "",
            results = results, stepCount = if (intentOnly) results.size else definition.web.size, source = source,
        )
        run to webSteps
    }


}
