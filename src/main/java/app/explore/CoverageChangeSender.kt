package app.explore

import com.altatix.automator.scan.CoverageChanged
import com.altatix.automator.scan.Persona
import com.altatix.automator.scan.UseCaseCoverage
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Sends the tracker's current coverage as a [CoverageChanged] event, then waits a second before taking the next pair. */
class CoverageChangeSender(
    private val out: ProducerScope<ScanEvent>,
    private val source: CoverageTracker,
) : FlowCollector<Pair<List<UseCaseCoverage>, List<Persona>>> {
    suspend fun sendCoverage(pair: Pair<List<UseCaseCoverage>, List<Persona>>) {
        // Sends the tracker's current coverage, not the received pair, so the event may be newer
        // than the pair.
        out.send(CoverageChanged(source.getCoverage()))
        // Together with the upstream conflate, this limits sends to about one per second.
        delay(1_000)
    }

    override suspend fun emit(value: Pair<List<UseCaseCoverage>, List<Persona>>) = sendCoverage(value)
}
