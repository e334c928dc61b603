package app.explore

import com.altatix.client.request.TestPlanEditRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestRunResponse

class TestPilotService(
    private val caseStore: TestStore,
    private val dispatcher: ReplayRunner,
    private val runEvents: WebTestHandler,
    private val apiHandler: PlanRunner,
) : TestpilotService {
    /** Replaces the saved scenario list, returning the stored result to render. */
    override suspend fun editTestPlan(id: String, request: TestPlanEditRequest): List<TestCaseResponse> {
        fetchProject(id)
        // Every validation error is prefixed with its scenario's title, or "Test N" when the title is blank.
        val errors = request.saved.flatMapIndexed { index, item ->
            TestDefinitionValidator.validate(item.definition).map { error ->
                val title = item.definition.title.ifBlank { "Test ${index + 1}" }
                "\u201c$title\u201d: $error"
            }
        }
        if (errors.isNotEmpty()) {
            // Rejects the whole edit with 422 before anything is saved, listing every scenario's
            // errors joined by spaces.
            throw HttpStatusException(422, errors.joinToString(" "))
        }
        execute { caseStore.editTestPlan(id, request) }
        // Re-reads the list after saving, so the caller sees the stored state rather than the
        // request.
        return listTestCases(id)
    }

    /** Cancels any in-flight run for the scenario. */
    override suspend fun deleteScenario(id: String) {
        dispatcher.cancel(id)
    }

    /** Runs the scenario through the dispatcher. */
    override suspend fun getTestRun(id: String): TestRunResponse = dispatcher.run(id) {
        runTestCase(id)
    }

    /** Loads the scenario and dispatches the run to the handler matching its kind. */
    private suspend fun runTestCase(id: String): TestRunResponse {
        val response = execute { loadCase(id) }
        return handlerForKind(response.definition.kind).runCase(response)
    }

    /**
     * Only the exact string "web" selects the web handler; every other kind, including unknown or
     * differently cased ones, goes to apiHandler.
     */
    private fun handlerForKind(kind: String): CaseRunner = if (kind == "web") runEvents else apiHandler

    override suspend fun getTestCaseDetail(id: String): TestCaseResponse {
        return dispatcher.run(id) {
            stopRun(id)
            getTestCase(id)
        }
    }

    /** How a scenario of one kind is run and cleaned up. */
    private interface CaseRunner {
        suspend fun runCase(test: TestCaseResponse): TestRunResponse
        suspend fun listRuns(test: TestCaseResponse, name: String): List<TestRunResponse>
        suspend fun cleanup(test: TestCaseResponse)
    }

    companion object
}
