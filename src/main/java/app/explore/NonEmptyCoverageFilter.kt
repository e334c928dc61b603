/*
 * Drops pairs whose two lists are both empty and forwards every other pair unchanged to the
 * wrapped collector, in order.
 */
package app.explore

import com.altatix.automator.scan.Persona
import com.altatix.automator.scan.UseCaseCoverage
import kotlinx.coroutines.flow.FlowCollector

/** Emits only coverage pairs where use cases or personas are non-empty. */
class NonEmptyCoverageFilter(
    private val downstream: FlowCollector<Pair<List<UseCaseCoverage>, List<Persona>>>,
) : FlowCollector<Pair<List<UseCaseCoverage>, List<Persona>>> {
    override suspend fun emit(value: Pair<List<UseCaseCoverage>, List<Persona>>) {
        // For example, (empty, [persona]) passes, while (empty, empty) is dropped.
        if (value.first.isNotEmpty() || value.second.isNotEmpty()) {
            downstream.emit(value)
        }
    }
}
