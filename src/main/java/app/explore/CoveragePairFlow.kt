/*
 * Lazily adapts an upstream pair flow: filtering happens only while a collector runs, by wrapping
 * that collector in a NonEmptyCoverageFilter.
 */
package app.explore

import com.altatix.automator.scan.Persona
import com.altatix.automator.scan.UseCaseCoverage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Keeps coverage pairs where at least one list is non-empty. */
class CoveragePairFlow(
    private val upstream: Flow<Pair<List<UseCaseCoverage>, List<Persona>>>,
) : Flow<Pair<List<UseCaseCoverage>, List<Persona>>> {
    /**
     * Every collect starts a new upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<Pair<List<UseCaseCoverage>, List<Persona>>>) =
        upstream.collect(NonEmptyCoverageFilter(collector))
}
