package app.explore

import com.altatix.client.response.TestScanResponse
import com.altatix.testpilot.explore.UseCasePlan
import java.net.HttpURLConnection
import java.net.HttpURLConnection.HTTP_CONFLICT
import java.net.HttpURLConnection.HTTP_UNAVAILABLE
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.update

// Manages explore scans: applying a use-case plan, starting and tracking scans,
// watching scan updates, exporting scan output and shutting the manager down.
@Suppress("detekt:TooManyFunctions")
internal class ScanManager(
    private val client: TestStore,
    private val projects: TestProjectService,
    private val planner: TestSetupService,
    private val aiSettings: ScanProvider,
    private val scope: CoroutineScope,
    private val scans: MutableStateFlow<Map<String, TestScanResponse>>,
    private val activeJobs: ConcurrentHashMap<String, Job>,
) : TestScanService {

    companion object

    @Volatile
    private var closed = false

    override suspend fun applyUseCasePlan(
        projectId: String,
        plan: UseCasePlan,
    ): TestScanResponse {
        val project = projects.getProject(projectId)
        ensureNoActiveJob(projectId)
        if (plan.empty) throw TestRunException(
            HTTP_CONFLICT,
            "No use case is green-lit: tick at least one, or add your own.",
        )
        if (aiSettings.getDraftRunner() == null) throw TestRunException(
            HTTP_UNAVAILABLE,
            "Planning tests needs a model: turn on AI in Settings.",
        )
        // Only a finished scan can carry a plan; a missing scan or one in any other state is a
        // conflict.
        val existing = getLatestScan(projectId)
            ?.takeIf { it.state == "done" }
            ?: throw TestRunException(HTTP_CONFLICT, "Explore the app first: its use cases come from an explore.")
        val setup = planner.getSetup(projectId)
        val covered = plan.walked.values.flatten()
        return launchScan(
            projectId,
            existing,
            PlanCoverageCollector(plan, covered, aiSettings, project, setup, projectId),
        )
    }

    // Waits for a job that is still active although its scan has left the running states.
    private suspend fun joinRunning(projectId: String) {
        val job = activeJobs[projectId] ?: return
        // No join when nothing is held for the project, or while the scan is still starting,
        // scanning or planning.
        if (job.isActive && scans.value[projectId]?.let {
                it.state != "starting" && it.state != "scanning" && !it.planning
            } == true
        ) job.join()
    }

    private fun launchScan(
        projectId: String,
        scan: TestScanResponse,
        block: suspend (TestScanResponse, (((TestScanResponse) -> TestScanResponse) -> Unit)) -> Unit,
    ): TestScanResponse {
        // The plan starts from the finished scan with progress reset and any earlier plan error
        // cleared.
        val start = scan.copy(
            planning = true,
            planProgress = 0,
            planError = null,
        )
        // Published before the job starts, so the job's id check below already finds this scan
        // held.
        start.also { scans.update { map -> map + (projectId to it) } }
        // Replaces any earlier job reference for the project, so cancelling or joining reaches
        // only this job.
        activeJobs[projectId] = scope.launch {
            block(start) { change ->
                // Applies the change only while the held scan is still the one this job started.
                scans.update { map ->
                    map[projectId]?.takeIf { it.id == start.id }?.let { map + (projectId to change(it)) } ?: map
                }
            }
        }
        return start
    }

    override suspend fun deleteScan(projectId: String) {
        activeJobs[projectId]?.cancel()
    }

    override suspend fun getLatestScan(projectId: String): TestScanResponse? = scans.value[projectId]
        ?: runInterruptibleIo { client.listScans(projectId).firstOrNull() }

    override suspend fun findScan(projectId: String, scanId: String): TestScanResponse {
        val current = scans.value[projectId]
            ?.takeIf { it.id == scanId }
        if (current != null) return current
        // A stored scan that belongs to another project is reported as not found.
        return runInterruptibleIo { client.getScan(scanId) }?.takeIf { it.project == projectId }
            ?: throw TestRunException(HttpURLConnection.HTTP_NOT_FOUND, "There is no kept explore $scanId.")
    }

    /**
     * The held scan comes first, and its stored copy with the same id is dropped so it is not
     * listed twice.
     */
    override suspend fun listScans(projectId: String): List<TestScanResponse> = scans.value[projectId].let { held ->
        listOfNotNull(held) + runInterruptibleIo { client.listScans(projectId) }.filterNot { it.id == held?.id }
    }

    override fun watchScan(projectId: String): Flow<TestScanResponse> {
        val watched = flow {
            // Storage is only consulted when nothing is held in memory for the project.
            val first = if (scans.value[projectId] == null) {
                runInterruptibleIo { client.listScans(projectId).firstOrNull() }
            } else {
                null
            }
            // The held scan wins over the stored one; with neither, nothing is emitted until a
            // scan is held.
            emitAll(scans.mapNotNull { it[projectId] ?: first })
        }.distinctUntilChanged()
        return watched
    }

    override suspend fun exportScan(projectId: String, scanId: String, screenIndex: Int): Path? = runInterruptibleIo {
        screenImagePath(scanId, projectId, screenIndex)
    }

    override suspend fun exportScanArchive(projectId: String, scanId: String, useCaseId: String): Path? =
        runInterruptibleIo { useCasePath(scanId, projectId, useCaseId) }

    override fun close() {
        closed = true
        // Jobs are copied out first so they can still be joined after the scope is cancelled.
        val running = activeJobs.values.toList()
        scope.cancel()
        // Blocks the calling thread until every cancelled job has finished.
        runBlocking {
            running.joinAll()
        }
    }

    /**
     * Blocking storage calls run on the IO pool and are interrupted if the caller is cancelled.
     */
    private suspend fun <T> runInterruptibleIo(block: () -> T): T = runInterruptible(Dispatchers.IO, block)
}
