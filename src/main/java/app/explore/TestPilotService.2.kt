package app.explore

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestRunResponse
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Semaphore

/**
 * Drives recorded test cases and their runs.
 */
class TestPilotService(
    private val caseStore: TestStore,
    private val draftModels: SignInConfig = SignInConfig(),
    private val launcher: SpecRunner = SpecRunner(),
    private val driverFactory: ScenarioHub = ScenarioHub(),
    private val executor: WorkTracker = WorkTracker.createDefault(),
    /** Time source in milliseconds. */
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val batchSize: Int = 20,
) : TestpilotService {

    /** Runs cases and manages their runs; implemented per kind of case. */
    private interface CaseRunner {
        /** Runs one case and returns its run. */
        suspend fun runCase(caseData: TestCaseResponse): TestRunResponse

        /** Lists the runs of a case within [projectId]. */
        suspend fun listRuns(caseData: TestCaseResponse, projectId: String): List<TestRunResponse>

        /** Cleans up after a case's runs. */
        suspend fun cleanup(caseData: TestCaseResponse)
    }

    private val documentCache = ConcurrentHashMap<String, Pair<String, String>>()
    // Null when the driver factory has no store; change detection is then off in every method.
    private val factReader = driverFactory.getStore()?.let { FactsLoader(it) }
    // Bounds in-flight case runs; extras queue.
    private val semaphore = Semaphore(4)
    private val runTracker = RunTracker()

    /** Seeded from the API and updated in place as runs progress. */
    private val mutableRuns = MutableStateFlow<Map<String, TestRunResponse>>(emptyMap())

    // Read-only view of the same flow, so callers see updates but cannot emit.
    override val runStates: StateFlow<Map<String, TestRunResponse>> = mutableRuns

    private val replayReader = WebTestHandler(this)
    private val apiHandler = ApiTestHandler(this)

    override suspend fun listTestCases(projectId: String): List<TestCaseResponse> {
        // Validate the project exists.
        fetchProject(projectId)
        val cases = execute { listCases(projectId) }
        // All source keys from every case are hashed in one lookup, and each case then compares
        // against that shared map. With no fact reader the map is empty and no case reports
        // changes.
        val hashes = factReader?.hashesOf(cases.flatMap { it.definition.sources.keys }) ?: emptyMap()
        return cases.map { case ->
            case.copy(changedSources = findChangedSources(case.definition, hashes))
        }
    }

    override suspend fun getTestCase(id: String): TestCaseResponse {
        val case = execute { getCaseWithRun(id) }
        return case.copy(changedSources = getChangedSourceKeys(case.definition))
    }

    private suspend fun getChangedSourceKeys(def: TestCaseRequest): List<String> {
        val reader = factReader ?: return emptyList()
        // A case with no sources skips the hash lookup entirely.
        if (def.sources.isEmpty()) return emptyList()
        val hashes = reader.hashesOf(def.sources.keys)
        return findChangedSources(def, hashes)
    }

    private fun findChangedSources(def: TestCaseRequest, hashes: Map<String, String>): List<String> {
        // Without a fact reader nothing can be compared.
        if (factReader == null) return emptyList()
        // A key counts as changed when its current hash differs from the recorded one, including
        // when no current hash came back for it. Keys are sorted so the returned order is stable.
        return def.sources
            .filter { (key, recorded) -> hashes[key] != recorded }
            .keys
            .sorted()
    }

    private suspend fun syncCaseSources(caseId: String) {
        val reader = factReader ?: return  // no fact reader: nothing to sync.
        val response = execute { findCase(caseId) }
        // Returns early when every recorded hash still matches, so the case is only rewritten when
        // at least one source has changed.
        if (getChangedSourceKeys(response.definition).isEmpty()) return
        val hashes = reader.hashesOf(response.definition.sources.keys)
        execute { updateCaseSources(response, hashes) }
    }

    override suspend fun saveTestCase(
        projectId: String,
        request: TestCaseRequest,
        caseId: String?,
    ): TestCaseResponse {
        // Confirms the project exists.
        fetchProject(projectId)
        validateCase(request)
        return execute { saveCase(caseId, projectId, request) }
    }

    override suspend fun deleteTestCase(caseId: String) {
        execute {
            deleteCase(caseId)
        }
    }

    companion object {
        private val CONNECTION_ERRORS = listOf("ERR_CONNECTION_REFUSED", "ECONNREFUSED", "ERR_CONNECTION_RESET")
        private val UUID_PATTERN = Regex("[0-9a-f-]{36}")
        private val STEP_SCREENSHOT_PATTERN = Regex("step-\\d{3}\\.jpg")
    }
}
