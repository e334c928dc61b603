package app.explore

import com.altatix.automator.scan.PersonCharter
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScanCoverage
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestSetupResponse
import com.altatix.notification.Work
import com.altatix.testpilot.TestAccess
import com.altatix.testpilot.scenario.AppPage
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/**
 * Runs explore scans and keeps the latest scan state per project.
 */
class ScanManager(
    private val client: TestStore,
    private val pathResolver: ExploreStore,
    private val planner: TestSetupService,
    private val clock: AccountPoster,
    private val caseSource: ScenarioSource,
    private val tracker: WorkTracker,
    private val aiSettings: ScanProvider,
    private val depthLimit: Int,
    private val accessCheck: suspend (TestAccess) -> Unit,
) : TestScanService {

    companion object

    private val scans = MutableStateFlow<Map<String, TestScanResponse>>(emptyMap())
    /** Active scan jobs by project id. */
    private val activeJobs = ConcurrentHashMap<String, Job>()

    /** Set when the app is closing; a scan stopped then is reported as interrupted. */
    @Volatile
    private var appClosing = false

    /**
     * Runs one explore scan and always ends by applying a final status, persisting it, and freeing
     * the project's job slot.
     */
    private suspend fun runScan(
        project: TestProjectResponse,
        scan: TestScanResponse,
        setup: TestSetupResponse,
        scanDir: Path,
        pageEntries: List<PersonCharter>,
    ) {
        val projectId = project.id
        // Final status applied when the run ends, whatever the outcome.
        var status: (TestScanResponse) -> TestScanResponse = { it }
        // Passed to ScanCollector, then read after collection; null is treated as no use cases.
        val coverage = Ref.ObjectRef<ScanCoverage?>()

        fun change(update: (TestScanResponse) -> TestScanResponse) {
            updateScan(projectId, scan, update)
        }

        try {
            val work = Work("test-scan", "Explore of ${scan.origin}", project.root)
            val handle = tracker.begin(work)
            try {
                val credentials = clock.postCredentials(project.root, scan.origin, setup.runner)
                // Only access without an api counts as browser access.
                val browserAccess = planner.getAccess(projectId, scan.origin)?.takeIf { it.api == null }
                if (browserAccess != null) {
                    change { it.withAccess(browserAccess) }
                    try {
                        accessCheck(browserAccess)
                    } catch (error: ApiRequestException) {
                        // A failed access check is reported as a 409 run error.
                        throw TestRunException(409, error.message ?: "")
                    }
                }
                change { it.withCredentials(credentials) }

                // Seeds: literal route paths of the known pages, normalized and de-duplicated.
                val pages: List<AppPage> = loadPages(project)
                val startPaths = pages
                    .mapNotNull { RouteMatcher.toStaticPath(it.path) }
                    .map { UrlNormalizer.normalize(it) }
                    .distinct()

                // The session dir is passed only if it exists on disk.
                val session = browserAccess?.session?.takeIf { Files.exists(it) }
                val config = ScanConfig(
                    scan.origin,
                    pathResolver.scanPath(projectId, scan.id),
                    listOf("/"),
                    startPaths,
                    depthLimit,
                    sessionDir = session,
                    api = setup.api,
                    account = browserAccess?.account,
                    projectRoot = project.root,
                    workDir = scanDir,
                    personCharters = pageEntries,
                )
                val flow = try {
                    aiSettings.scanFlow(project, config)
                } catch (error: IllegalArgumentException) {
                    // A config the provider rejects as an illegal argument is reported as 422.
                    throw TestRunException(422, error.message ?: "")
                }
                flow.collect(ScanCollector(coverage, this, projectId, scan, pages))

                change { markDone(it) }
                val current = scans.value.getValue(projectId)
                handle.done("${current.screens.size} screens found")
            } catch (error: CancellationException) {
                handle.cancel()
                throw error
            } catch (error: InterruptedException) {
                handle.cancel()
                throw error
            } catch (error: Throwable) {
                handle.fail(ErrorFormatter.format(error))
                throw error
            }

            // Skip follow-up work if a different scan replaced this one or it did not end as done.
            val done = scans.value[projectId]
                ?.takeIf { it.id == scan.id && it.state == "done" }
                ?: return
            val useCases = coverage.element?.useCases ?: emptyList()
            if (useCases.isNotEmpty()) {
                change { it.withUseCases(useCases) }
            } else {
                // With no use cases found, the scan continues through continueScan.
                continueScan(project, done, setup, ::change)
            }
        } catch (error: CancellationException) {
            // Closing the app gives a resumable message instead of a plain stop.
            val message = if (appClosing) {
                "Interrupted: the app was closed. Resume it to carry on from where it was."
            } else {
                "Stopped"
            }
            status = { markCancelled(it, message) }
        } catch (error: Exception) {
            status = { markFailed(it, error) }
        } finally {
            // Applies the final status even when the coroutine was cancelled.
            withContext(NonCancellable) {
                // Applied only while this scan id is still current, so a newer scan is never
                // overwritten. A persist failure is ignored, so the in-memory status is still
                // updated.
                scans.value[projectId]?.takeIf { it.id == scan.id }?.let(status)?.let { updated ->
                    runCatching { persistScan(updated, true) }
                    change { updated }
                }
            }
            // Removed last, after the final status is in place.
            activeJobs.remove(projectId)
        }
    }
}
