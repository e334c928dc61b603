/*
 * Adapts a pair collector so it can receive ScanCoverage values, forwarding each converted value
 * immediately and in arrival order.
 */
package app.explore

import com.altatix.automator.scan.Persona
import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.UseCaseCoverage
import kotlinx.coroutines.flow.FlowCollector

/** Maps [ScanCoverage] to its use-case and persona lists. */
class CoveragePairMapper(
    private val downstream: FlowCollector<Pair<List<UseCaseCoverage>, List<Persona>>>,
) : FlowCollector<ScanCoverage> {
    override suspend fun emit(value: ScanCoverage) {
        // First holds use cases, second personas.
        downstream.emit(value.useCases to value.personas)
    }
}
