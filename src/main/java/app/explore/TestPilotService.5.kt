package app.explore

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestScenarioRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestScenarioResponse
import com.altatix.notification.Work
import com.altatix.testpilot.scenario.ScenarioBrief
import java.util.concurrent.CancellationException

class TestPilotService(
    private val caseStore: TestStore,
    private val draftModels: SignInConfig,
    private val driverFactory: ScenarioHub,
    private val executor: WorkTracker,
) : TestpilotService {

    /** Runs a test case, lists its runs and cleans up after it. */
    private interface CaseRunner {
        suspend fun runCase(testCase: TestCaseResponse): TestRunResponse
        suspend fun listRuns(testCase: TestCaseResponse, projectId: String): List<TestRunResponse>
        suspend fun cleanup(testCase: TestCaseResponse)
    }

    override suspend fun saveScenario(
        projectId: String,
        request: TestScenarioRequest,
    ): TestScenarioResponse {
        val project = fetchProject(projectId)
        // Without a reader, no endpoints are fetched and no excerpts are built.
        val reader = driverFactory.store?.scoped(project.path)
        val models = draftModels.store
            ?: throw TestRunException(503, "Drafting a test from a scenario is not set up in this app.")

        val last = request.messages.lastOrNull()
        // The last message must come from the person and have text. An empty conversation fails
        // here, before the length check.
        if (last == null || last.role != ROLE_PERSON || last.text.isBlank()) {
            throw TestRunException(400, "Say what the test should do.")
        }
        if (request.messages.size > MAX_MESSAGES) {
            throw TestRunException(400, "The conversation is too long; start a new test.")
        }
        // An origin that fails to parse is rejected with 422 and the parser's message, or an empty
        // message if it has none.
        runCatching { OriginParser.parse(request.origin) }
            .onFailure { throw TestRunException(422, it.message.orEmpty()) }

        // Applied to every definition the model drafts.
        val apply: (TestCaseRequest) -> TestCaseRequest = { withScenarioOrigin(request, it) }

        val work = Work(command = "test-draft", description = "Test draft", workingDir = project.root)
        // This begins before the try, so every exit below closes the work exactly once: complete,
        // cancel or fail.
        val running = executor.begin(work)
        try {
            val contract = driverFactory.contractLoader(projectId)
            // The endpoints the reader finds, merged into the contract when there is one.
            val inventory = (reader?.fetchEndpoints() ?: emptyList()).let { contract?.with(it) ?: it }
            val queryText = request.messages.filter { it.role == ROLE_PERSON }
                .joinToString(" ") { messageText(it) }
            val shortlist = EndpointRanker.rank(inventory, queryText)
            val excerpts = reader?.let { EndpointRanker.buildExcerpts(shortlist, TestApiLookupAdapter(it)) }
                ?: emptyList()

            // Summaries of the shortlisted endpoints from the contract, when there is one.
            val summaries = if (contract != null) summarizeEndpoints(contract, shortlist) else emptyList()

            // The brief carries the ranked shortlist, trimmed, not the whole inventory.
            val brief = ScenarioBrief(
                origin = request.origin,
                conversation = request.messages,
                endpoints = shortlist.take(BRIEF_ENDPOINT_LIMIT),
                trailExcerpts = excerpts,
                previous = request.current,
                contract = contract?.source,
                endpointSummaries = summaries,
            )

            // Draft once, retry once with the concerns that came back.
            var reply = models.transform(brief)
            var draft = reply.definition?.let(apply)
            var errors = draft?.let(TestCaseMapper::validate).orEmpty()

            // There is one retry, and only when a draft exists and had concerns. A reply with no
            // definition at all is not retried.
            if (draft != null && errors.isNotEmpty()) {
                reply = models.transform(brief.copy(previous = draft, concerns = errors))
                // If the retry returns no definition, the first draft is kept, and its concerns
                // are recomputed for whichever draft is kept.
                draft = reply.definition?.let(apply) ?: draft
                errors = TestCaseMapper.validate(draft)
            }

            // A draft without concerns is handed on; a failure there is reported as a concern.
            var run: TestRunResponse? = null
            // With no draft, or with concerns left, nothing is run and the response carries the
            // unsaved draft.
            val saved: TestCaseRequest? = if (draft == null || errors.isNotEmpty()) {
                null
            } else {
                // Fill the runner only where the model left it unset, from the request.
                draft.copy(runner = draft.runner ?: request.runner)
            }
            if (saved != null) {
                try {
                    run = runAndRetryOn401(null, projectId, saved)
                } catch (error: TestRunException) {
                    // A failed run becomes the only concern instead of failing the request, and
                    // run stays null.
                    errors = listOf(error.message)
                }
            }

            return TestScenarioResponse(
                reply = reply.reply,
                testCase = saved ?: draft,
                run = run,
                concerns = errors,
                endpointsConsidered = inventory.size,
            ).also { running.complete(describeDraft(it)) }
        } catch (error: CancellationException) {
            // Cancellation is caught before Throwable so the work is recorded as cancelled rather
            // than failed, and it is rethrown so the caller's coroutine still ends as cancelled.
            running.cancel()
            throw error
        } catch (error: InterruptedException) {
            // Interruption is handled like cancellation, not as a failure.
            running.cancel()
            throw error
        } catch (error: Throwable) {
            // Any other error marks the work failed and still reaches the caller.
            running.fail(ErrorMapper.mapError(error))
            throw error
        }
    }

    companion object {
        /** Longest conversation a single request may carry. */
        private const val MAX_MESSAGES = 40

        /** Endpoints listed in the model's brief. */
        private const val BRIEF_ENDPOINT_LIMIT = 150

        private const val ROLE_PERSON = "person"
    }
}
