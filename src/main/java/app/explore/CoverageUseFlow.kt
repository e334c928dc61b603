/*
 * Lazily exposes a ScanCoverage flow as use-case/persona pairs by wrapping each collector in a
 * CoveragePairMapper, so nothing happens before collection.
 */
package app.explore

import com.altatix.automator.scan.Persona
import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.UseCaseCoverage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Projects [ScanCoverage] to its use-case and persona lists. */
class CoverageUseFlow(
    private val upstream: Flow<ScanCoverage>,
) : Flow<Pair<List<UseCaseCoverage>, List<Persona>>> {
    /**
     * Upstream is collected afresh on each call.
     */
    override suspend fun collect(collector: FlowCollector<Pair<List<UseCaseCoverage>, List<Persona>>>) =
        upstream.collect(CoveragePairMapper(collector))
}
