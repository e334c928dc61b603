package app.explore

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestPlanEditRequest
import com.altatix.client.request.TestScenarioRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestScenarioResponse
import java.nio.file.Path
import kotlinx.coroutines.flow.StateFlow

/**
 * The test-case surface: save, find, run, edit, and delete test cases and scenarios, watch their
 * runs, and export reports.
 */
interface TestpilotService : AutoCloseable {

    /**
     * The project's test cases.
     */
    suspend fun listTestCases(project: String): List<TestCaseResponse>

    /**
     * One test case, or null if none.
     */
    suspend fun getTestCase(project: String): TestCaseResponse

    /**
     * Saves the test case from a wired scenario, optionally under an {@code existingId}.
     */
    suspend fun saveTestCase(project: String, scenario: TestCaseRequest, existingId: String? = null): TestCaseResponse

    /**
     * Deletes a saved test case.
     */
    suspend fun deleteTestCase(project: String)

    /**
     * The current state of a run.
     */
    suspend fun getTestRun(project: String): TestRunResponse

    /**
     * Runs a test case.
     */
    suspend fun runTestCase(project: String, request: TestCaseRequest): TestRunResponse

    /**
     * Saves a scenario.
     */
    suspend fun saveScenario(project: String, request: TestScenarioRequest): TestScenarioResponse

    /**
     * The saved test case that matches, or null when none matches.
     */
    suspend fun findTestCase(project: String): TestCaseResponse

    /**
     * The latest run state per run id.
     */
    fun runStates(): StateFlow<Map<String, TestRunResponse>>

    /**
     * Applies an edit to a saved test's plan.
     *
     * @return the updated test cases.
     */
    suspend fun editPlan(project: String, request: TestPlanEditRequest): List<TestCaseResponse>

    /**
     * One saved test case's detail, or null if none.
     */
    suspend fun getTestCaseDetail(project: String): TestCaseResponse

    /**
     * Deletes a saved scenario.
     */
    suspend fun deleteScenario(project: String)

    /**
     * Exports a test report and returns its path.
     */
    suspend fun exportReport(project: String, path: String): Path

    /**
     * All recorded runs for a test case.
     */
    suspend fun listTestRuns(project: String): List<TestRunResponse>

    /**
     * Does nothing and declares no checked exception, so callers using this type with
     * try-with-resources need not catch Exception. An implementation holding resources has to
     * override it, because the default releases nothing.
     */
    override fun close() {}
}
