/*
 * Wraps a MapCoverage and returns its uncovered-area description as a string.
 */
package app.explore

import com.altatix.testpilot.agent.engineer.MapCoverage

class UncoveredReport(private val coverage: MapCoverage) {
    suspend fun runCoverage(): String = coverage.describeUncovered()
}
