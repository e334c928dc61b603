/*
 * Forwards each scan event to the flow's handler while recording coverage from scan-end events.
 */
package app.explore

import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.ScanEnded

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.FlowCollector

internal class CoverageCollector(
    private val coverageRef: AtomicReference<ScanCoverage?>,
    private val flow: ScanFlow,
) : FlowCollector<ScanEvent> {
    override suspend fun emit(value: ScanEvent) {
        // Stored before the handler runs, so the handler can already read the final coverage.
        if (value is ScanEnded) coverageRef.set(value.coverage)
        flow.handler(value)
    }
}
