package app.explore

import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestSetupResponse
import com.altatix.testpilot.TestAccess
import com.altatix.testpilot.plan.PlanAnswer
import com.altatix.testpilot.plan.PlanBrief
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** Tracks explore scans per project and builds their status updates. */
class ScanManager(
    private val client: TestStore,
    private val pathResolver: ExploreStore,
    private val planner: TestSetupService,
    private val clock: () -> Long,
    private val onScanChanged: suspend (String) -> Unit,
) : ScanService {

    /**
     * Keyed by project id and holding one scan per project. The whole map is replaced on each
     * change.
     */
    private val scans = MutableStateFlow<Map<String, TestScanResponse>>(emptyMap())

    private val activeJobs = ConcurrentHashMap<String, Job>()

    /** Applies [transform] to the stored scan of [projectId] only while it is still [scan]. */
    private fun updateScan(
        projectId: String,
        scan: TestScanResponse,
        transform: (TestScanResponse) -> TestScanResponse,
    ) {
        // The transform runs inside a compare-and-set retry loop, so it may run more than once and
        // must have no side effects. If the project's scan was removed or replaced by one with
        // another id, the map is left as it is. A late update for an old scan therefore never
        // overwrites the newer one.
        scans.update { current ->
            current[projectId]?.takeIf { it.id == scan.id }?.let { current + (projectId to transform(it)) }
                ?: current
        }
    }

    private fun createDriver(): ScanDriver = ScanDriver.create()

    private fun keepScan(scan: TestScanResponse): TestScanResponse = scan

    private fun withAccountStatus(access: TestAccess, scan: TestScanResponse): TestScanResponse =
        scan.copy(
            message = access.account?.let { "Signing in as ${it.username}" } ?: "Checking the kept sign-in",
        )

    private fun withStartedStatus(label: String?, scan: TestScanResponse): TestScanResponse =
        scan.copy(
            state = "scanning",
            message = label?.let { "Started $it" },
        )

    private fun markDone(scan: TestScanResponse): TestScanResponse =
        scan.copy(state = "done", finishedAt = clock(), progress = null)

    private fun withUseCasesFound(useCases: List<*>, scan: TestScanResponse): TestScanResponse =
        scan.copy(
            planMessage = "${useCases.size} use cases found: review them on Use cases, then generate tests for the ones you want.",
        )

    private fun markStopped(message: String?, scan: TestScanResponse): TestScanResponse =
        scan.copy(state = "stopped", finishedAt = clock(), message = message, progress = null)

    private fun markFailed(error: Exception, scan: TestScanResponse): TestScanResponse =
        scan.copy(
            state = "failed",
            finishedAt = clock(),
            message = error.message?.lineSequence()?.firstOrNull() ?: "The explore failed.",
            progress = null,
        )

    /** Deletes the folders of the scans the store drops, keeping the ones in [keep]. */
    private fun pruneOldScans(scan: TestScanResponse, keep: Set<String>): List<String> =
        client.collectScanNames(scan, 10, keep).onEach { name ->
            pathResolver.exploreDir(scan.project, name).toFile().deleteRecursively()
        }

    private fun withNoScreens(scan: TestScanResponse): TestScanResponse =
        scan.copy(planMessage = "No screens were found to plan tests from.")

    private fun markPlanning(scan: TestScanResponse): TestScanResponse =
        scan.copy(planning = true, planMessage = null)

    private fun testCasesOf(project: TestProjectResponse): List<*> = client.listTestCases(project.id)

    /** Writes the planned tests, with the answer's sources added to the brief. */
    private fun planTests(
        project: TestProjectResponse,
        answer: PlanAnswer,
        setup: TestSetupResponse,
        brief: PlanBrief,
        extras: Map<String, String>,
    ): Int = writeTests(
        project.id,
        answer.tests,
        setup,
        brief.copy(sources = brief.sources + answer.sources),
        extras,
    )

    private fun withPlannedTests(count: Int, scan: TestScanResponse): TestScanResponse =
        scan.copy(planning = false, plannedTests = count)

    private fun clearPlanning(scan: TestScanResponse): TestScanResponse =
        scan.copy(planning = false)

    private fun withPlanError(error: Exception, scan: TestScanResponse): TestScanResponse =
        scan.copy(
            planning = false,
            planMessage = error.message?.lineSequence()?.firstOrNull() ?: "Tests could not be planned.",
        )

    private fun listTestCases(projectId: String): List<*> = client.listTestCases(projectId)

    private fun refreshTestCases(projectId: String): List<*> = client.listTestCases(projectId)

    private fun latestScan(projectId: String): TestScanResponse? = client.listScans(projectId).firstOrNull()

    private fun scanById(scanId: String): TestScanResponse? = client.getScan(scanId)

    private fun scansOf(projectId: String): List<TestScanResponse> = client.listScans(projectId)

    private fun localScreenImagePath(scanId: String, projectId: String, screenIndex: Int): Path? {
        // Both ids must match their patterns before they become path segments. Otherwise null is
        // returned without touching the disk.
        if (!uuidPattern.matches(scanId) || !ExploreStore.idPattern.matches(projectId)) {
            return null
        }
        // The index is zero-padded to three digits, so 7 becomes "screen-007.jpg" and 1234 becomes
        // "screen-1234.jpg". A missing file gives null.
        return pathResolver.exploreDir(projectId, scanId)
            .resolve("screen-%03d.jpg".format(screenIndex))
            .takeIf { Files.isRegularFile(it) }
    }

    /** Resolves a use-case doc inside the scan's use-cases folder, or null when it leaves it or is missing. */
    private fun useCaseDocPath(scanId: String, projectId: String, docPath: String): Path? {
        if (!uuidPattern.matches(scanId) || !ExploreStore.idPattern.matches(projectId)) {
            return null
        }
        // The "use-cases/" prefix is optional, so "use-cases/a.md" and "a.md" name the same file.
        val relative = docPath.removePrefix("use-cases/")
        // Leading slashes and backslashes are rejected, so the path cannot point at another root
        // or use a second separator.
        if (relative.isBlank() || relative.startsWith("/") || relative.contains('\\')) {
            return null
        }
        // Empty segments, as in "a//b" or a trailing slash, are rejected. So are "." and "..",
        // which means "../x" gives null.
        if (relative.split('/').any { it.isEmpty() || it == "." || it == ".." }) {
            return null
        }
        val root = pathResolver.exploreDir(projectId, scanId).resolve("use-cases").toAbsolutePath().normalize()
        // The normalized result must still lie under the use-cases root and be an existing regular
        // file. For example, "use-cases/flows/login.md" resolves to root/flows/login.md.
        return root.resolve(relative).normalize().takeIf { it.startsWith(root) && Files.isRegularFile(it) }
    }

    companion object {
        /**
         * Exactly 36 characters, each a lowercase hex digit or a hyphen. Uppercase is rejected.
         */
        private val uuidPattern = "[0-9a-f-]{36}".toRegex()
    }
}
