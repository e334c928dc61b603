/*
 * Sends a use-case drafting turn for one product map to the engineer session and returns the
 * SessionEnd that dispatch reports.
 */
package app.explore

import com.altatix.ai.session.SessionEnd
import com.altatix.testpilot.agent.engineer.EngineerTask
import com.altatix.testpilot.agent.webexplore.ProductMap

/**
 * Posts an [EngineerTask.DraftUseCases] turn for [productMap] through the [EngineerSession].
 */
internal class DraftUseCasesTask(
    private val engineer: EngineerSession,
    private val productMap: ProductMap,
) {
    /**
     * Every call reuses the productMap given at construction.
     */
    suspend fun runDraftUseCases(): SessionEnd {
        return engineer.dispatch(
            EngineerTask.DraftUseCases(productMap),
        )
    }
}
