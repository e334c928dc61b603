package app.explore

import com.altatix.automator.scan.PersonCharter
import com.altatix.client.request.TestUseCaseConfirmRequest
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestSetupResponse
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This excerpt of the scan manager covers confirming use cases, publishing a scan and checking
// for active jobs. Members it uses from other parts of the class:
//   private suspend fun joinRunning(projectId: String)
//   suspend fun getLatestScan(projectId: String): TestScanResponse?
//   private suspend fun processScreens(project: TestProjectResponse, response: TestScanResponse,
//       setup: TestSetupResponse, path: Path?, charters: List<PersonCharter>)
internal class ScanManager(
    private val client: TestStore,
    private val pathResolver: ExploreStore,
    private val projects: TestProjectService,
    private val planner: TestSetupService,
    private val caseSource: ScenarioSource,
    private val clock: () -> Long,
    private val scope: CoroutineScope,
    private val scans: MutableStateFlow<Map<String, TestScanResponse>>,
    private val activeJobs: ConcurrentHashMap<String, Job>,
) : TestScanService {
    override suspend fun confirmUseCases(projectId: String, request: TestUseCaseConfirmRequest): TestScanResponse {
        val project = projects.getProject(projectId)
        // This check runs before the request is read, so a busy project gets 409 even when the
        // request is invalid.
        ensureNoActiveJob(projectId)
        // Blank titles are dropped. If none remain, the call fails with 400.
        val added = request.useCases.filter { it.title.isNotBlank() }
        if (added.isEmpty()) throw TestRunException(400, "Say which use cases to confirm.")
        val prior = getLatestScan(projectId)
        // Only a finished earlier scan qualifies. Its target and origin are reused, and its
        // explore directory becomes the start path.
        if (prior == null || prior.state != "done") {
            throw TestRunException(409, "Explore the app first: the use cases are confirmed from what an explore found.")
        }
        // A blank id falls back to the clock value plus the list index, so cases confirmed in one
        // call stay distinct even when the clock repeats, e.g. "person-5000-0" and
        // "person-5000-1".
        val charters = added.mapIndexed { index, person ->
            PersonCharter(
                id = person.id.ifBlank { "person-${clock()}-$index" },
                title = person.title.trim(),
                persona = person.persona?.trim()?.takeIf { it.isNotEmpty() },
                notes = person.notes?.trim()?.takeIf { it.isNotEmpty() },
                start = person.start?.trim()?.takeIf { it.isNotEmpty() },
            )
        }
        val scan = TestScanResponse(
            id = UUID.randomUUID().toString(),
            projectId = projectId,
            target = prior.target,
            origin = prior.origin,
            state = "starting",
            createdAt = clock(),
            note = "Confirming ${charters.size} use ${if (charters.size == 1) "case" else "cases"} in the app",
        )
        val setup = planner.getSetup(projectId)
        return publishScan(project, scan, setup, pathResolver.exploreDir(projectId, prior.id), charters)
    }

    private fun publishScan(
        project: TestProjectResponse,
        scan: TestScanResponse,
        setup: TestSetupResponse,
        startPath: Path? = null,
        preConfirmed: List<PersonCharter> = emptyList(),
    ): TestScanResponse {
        // The scan enters the shared state before its job launches, so readers can see it from the
        // start. The new job replaces any earlier entry for this project in activeJobs.
        scans.update { it + (project.id to scan) }
        activeJobs[project.id] = scope.launch {
            processScreens(project, scan, setup, startPath, preConfirmed)
        }
        return scan
    }

    private suspend fun ensureNoActiveJob(projectId: String) {
        joinRunning(projectId)
        if (activeJobs[projectId]?.isActive == true) {
            throw TestRunException(409, "An explore or a plan of this project is already going on.")
        }
    }

    companion object
}
