package app.explore

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestSetupResponse
import com.altatix.client.response.TestUseCaseCoverage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ScanManager(
    private val client: TestStore,
    /** Look up saved projects (for the scan plan). */
    private val projects: TestProjectService,
    /** Reads a project's test setup. */
    private val planner: TestSetupService,
    private val caseSource: ScenarioSource,
    /** Needs a model for a plan. */
    private val aiSettings: ScanProvider,
    /** Writes base cases for a project. */
    private val caseIdsProvider: suspend (String, List<TestCaseRequest>) -> List<String>,
    /** Runs background jobs. */
    private val scope: CoroutineScope,
) : TestScanService {

    companion object

    /**
     * Builds case drafts from the use cases and writes the ones the
     * project does not have yet.
     */
    private suspend fun refreshCases(
        projectId: String,
        useCases: List<TestUseCaseCoverage>,
        appName: String,
        setup: TestSetupResponse,
    ) {
        val coverage = useCases.map { ScanCoverageMapper.toUseCaseCoverage(it) }
        val drafts = TestCaseBuilder
            .buildRequests(coverage, appName = appName, testRunner = setup.runner)
            .map { request ->
                val key = request.useCase
                // The written use case is the matched use case's non-empty key, falling back to
                // the request's id when there is no match or the key is empty; a request without a
                // use case stays null.
                val writtenKey = if (key != null) {
                    // Find the use case by its id.
                    val match = useCases.find { it.id == key }
                    // Pick its stable key when it has one.
                    match?.key?.takeIf { it.isNotEmpty() } ?: key
                } else {
                    null
                }
                request.copy(useCase = writtenKey)
            }
        if (drafts.isEmpty()) return
        // pull the cases already written
        val existing = runInterruptibleIo { collectCaseIds(projectId) }
            .map { it.definition.kind to it.definition.title }.toSet()
        // Only the cases that are absent can survive.
        val fresh = drafts.filter { it.kind to it.title !in existing }
        // Keep going when the base-case writes fail.
        val created = runCatching { caseIdsProvider(projectId, fresh) }.getOrDefault(emptyList())
        // A failed write yields an empty list, so no follow-up job starts.
        if (created.isNotEmpty()) {
            // This job runs on the injected scope and is not awaited, so refreshCases returns
            // before it finishes.
            scope.launch { createCasesForMissingExecutors(created) }
        }
    }

    override suspend fun getScanStatus(projectId: String): TestScanResponse {
        val project = projects.getProject(projectId)
        ensureNoActiveJob(projectId)
        val latest = getLatestScan(projectId)
            ?: throw TestRunException(409, "Explore the app first: a plan is made from what an explore found.")
        // A scan that exists but is not "done" is refused with the same 409 as no scan at all.
        if (latest.state != "done") {
            throw TestRunException(409, "Explore the app first: a plan is made from what an explore found.")
        }
        // The model check comes before the setup is read, so a missing model fails with 503
        // without that read.
        if (aiSettings.getDraftRunner() == null) {
            throw TestRunException(503, "Planning tests needs a model: turn on AI in Settings.")
        }
        val setup = planner.getSetup(projectId)
        return launchScan(projectId, latest) { id, cb -> runPlan(project, id, setup, cb) }
    }

}
