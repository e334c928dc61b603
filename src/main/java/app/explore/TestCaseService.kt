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
interface TestCaseService : AutoCloseable {

    /**
     * The project's test cases.
     */
    suspend fun listTestCases(projectId: String): List<TestCaseResponse>

    /**
     * One test case, or null if none.
     */
    suspend fun getTestCase(id: String): TestCaseResponse

    /**
     * Saves the test case from a wired scenario, optionally under an {@code existingId}.
     */
    suspend fun saveTestCase(projectId: String, request: TestCaseRequest, existingId: String? = null): TestCaseResponse

    /**
     * Deletes a saved test case.
     */
    suspend fun deleteTestCase(caseId: String)

    /**
     * Runs a saved test case.
     */
    suspend fun runSavedCase(id: String): TestRunResponse

    /**
     * Runs a test case.
     */
    suspend fun runTestCase(projectId: String, request: TestCaseRequest): TestRunResponse

    /**
     * Saves a scenario.
     */
    suspend fun saveScenario(projectId: String, request: TestScenarioRequest): TestScenarioResponse

    /**
     * Writes the steps of a planned test case, then returns the case.
     */
    suspend fun writePlannedTestCase(caseId: String): TestCaseResponse

    /**
     * The latest run state per run id.
     */
    fun runStates(): StateFlow<Map<String, TestRunResponse>>

    /**
     * Applies an edit to a saved test's plan.
     *
     * @return the updated test cases.
     */
    suspend fun editPlan(projectId: String, request: TestPlanEditRequest): List<TestCaseResponse>

    /**
     * Runs a saved test case's proof, then returns the case.
     */
    suspend fun proveTestCase(id: String): TestCaseResponse

    /**
     * Cancels a test case's run in flight.
     */
    suspend fun cancelTestRun(id: String)

    /**
     * The path of a step picture of a run.
     */
    suspend fun findRunPicture(runId: String, fileName: String): Path

    /**
     * All recorded runs for a test case.
     */
    suspend fun listTestRuns(caseId: String): List<TestRunResponse>

    /**
     * Does nothing and declares no checked exception, so callers using this type with
     * try-with-resources need not catch Exception. An implementation holding resources has to
     * override it, because the default releases nothing.
     */
    override fun close() {}
}
