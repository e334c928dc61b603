package app.explore

import com.altatix.notification.Work
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestSetupResponse
import java.util.concurrent.CancellationException

// Builds and records a test plan for a scan, reporting progress and failures through the scan state.
// Members used here that are declared elsewhere in this class:
// private suspend fun <T> runInterruptibleIo(block: () -> T): T
// private fun stoppedOrFailedScan(scan: TestScanResponse): TestScanResponse
// private fun markCancelled(scan: TestScanResponse): TestScanResponse
// private fun resetProgress(scan: TestScanResponse): TestScanResponse
@Suppress("LongParameterList")
class ScanManager(
    private val client: TestStore,
    private val scanner: AppScanner,
    private val crawler: ScanCrawler,
    private val planner: TestSetupService,
    private val caseSource: ScenarioSource,
    private val tracker: WorkTracker,
    private val aiSettings: ScanProvider,
) : TestScanService {

    @Suppress("LongMethod", "CyclomaticComplexMethod")
    private suspend fun runPlan(
        project: TestProjectResponse,
        scan: TestScanResponse,
        setup: TestSetupResponse,
        change: ((TestScanResponse) -> TestScanResponse) -> Unit,
        pageNames: List<String> = emptyList(),
        params: Map<String, String> = emptyMap(),
    ) {
        // With no draftRunner configured, the scan state is left untouched.
        val transformer = aiSettings.draftRunner ?: return
        // Screens that answered with a status below 400
        val screens = scan.screens.filter { it.status < 400 }
        // Planning needs at least one screen below 400 or one named page. Otherwise the scan is
        // stopped or failed.
        if (screens.isEmpty() && pageNames.isEmpty()) { change { stoppedOrFailedScan(it) }; return }
        change { markCancelled(it) }
        try {
            val work = Work(
                id = "test-plan",
                title = "Test plan",
                subtitle = project.root,
            )
            val handle = tracker.begin(work)
            // Each outcome closes the tracker handle: cancellation and interruption cancel it, and
            // any other failure marks it failed. The cause is then rethrown so the outer handlers
            // update the scan.
            val count = try {
                // Titles of the existing test cases, leaving out intent-only definitions
                val existing = runInterruptibleIo { client.listCases(project) }
                    .filter { !TestCaseMapper.isIntentOnly(it.definition) }
                    .map { it.definition.title }
                val brief = buildPlan(project, scan.origin, screens, scan.links, setup)
                    .copy(useCaseTitles = existing, screenNames = pageNames)
                val answer = transformer.transform(brief)
                val planned = runInterruptibleIo { planWithAnswer(project, answer, setup, brief, params) }
                handle.note("$planned tests planned from ${screens.size} screens")
                planned
            } catch (cause: CancellationException) { handle.cancel(); throw cause } catch (cause: InterruptedException) { handle.cancel(); throw cause } catch (cause: Throwable) { handle.fail(ErrorMapper.map(cause)); throw cause }
            // Stores the number of planned tests, not the screen count.
            change { it.withScreenCount(count) }
        } catch (cause: CancellationException) {
            // Coroutine cancellation resets progress and is rethrown, so cancellation still
            // reaches the caller.
            change { resetProgress(it) }
            throw cause
        } catch (cause: Exception) {
            // Any other Exception, InterruptedException included, is recorded on the scan and not
            // rethrown. Errors that are not Exceptions propagate.
            change { it.withPlanFailure(cause) }
        }
    }

    companion object
}
