package app.explore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Turns the tracker's `ScanCoverage` flow into `CoverageChanged` events: use cases and personas
 * are projected out, repeats are dropped, pairs where both lists are empty are skipped, the rest is
 * conflated and each survivor is handed to a [CoverageChangeSender] writing to [out].
 */
class CoverageWatcher(
    private val source: CoverageTracker,
    private val out: ProducerScope<ScanEvent>,
) {
    suspend fun collectCoverage(scope: CoroutineScope) {
        // Repeats are dropped before empty pairs are removed, so A, empty, A reaches the sender as
        // A twice. Conflate keeps only the newest pair during the sender's delay.
        CoveragePairFlow(CoverageUseFlow(source.coverageFlow()).distinctUntilChanged())
            .conflate()
            .collect(CoverageChangeSender(out, source))
    }
}
