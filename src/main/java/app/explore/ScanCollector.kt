package app.explore

import com.altatix.automator.scan.AgentActivity
import com.altatix.automator.scan.CoverageChanged
import com.altatix.automator.scan.LinkFound
import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.ScanEnded
import com.altatix.automator.scan.ScreenFailed
import com.altatix.automator.scan.ScreenFound
import com.altatix.automator.scan.ScreenOpening
import com.altatix.client.response.TestScanActivity
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestScreenLinkResponse
import com.altatix.testpilot.scenario.AppPage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Folds the events of a running scan into the scan [manager] holds for [projectId]: screens and
 * links as they are found, the coverage as it changes (also kept in [coverage] for the run to read
 * once the flow ends), and what the agents are doing now.
 */
internal class ScanCollector(
    private val coverage: Ref.ObjectRef<ScanCoverage?>,
    private val manager: ScanManager,
    private val projectId: String,
    private val scan: TestScanResponse,
    private val pages: List<AppPage>,
) : FlowCollector<ScanEvent> {
    override suspend fun emit(value: ScanEvent) {
        when (value) {
            is ScreenFound -> change {
                it.copy(screens = it.screens + manager.toScreenResponse(it.screens.size, value.screen, scan.origin, pages))
            }
            // Only what was found is kept; a page opening or failing to open is not.
            is ScreenOpening, is ScreenFailed -> Unit
            is LinkFound -> change {
                it.copy(links = it.links + TestScreenLinkResponse(value.link.from, value.link.to, value.link.label))
            }
            is CoverageChanged -> keep(value.coverage)
            is ScanEnded -> value.coverage?.let(::keep)
            is AgentActivity -> change {
                it.copy(
                    progress = TestScanActivity(
                        value.agent, value.kind, value.text, value.tool, value.at, value.session, value.title,
                    ),
                )
            }
        }
    }

    private fun keep(found: ScanCoverage) {
        coverage.element = found
        change { it.copy(coverage = ScanCoverageMapper.toTestScanCoverage(found, pages)) }
    }

    private fun change(update: (TestScanResponse) -> TestScanResponse) = manager.updateScan(projectId, scan, update)
}
