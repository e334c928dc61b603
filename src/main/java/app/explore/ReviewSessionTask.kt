package app.explore

import com.altatix.ai.session.SessionEnd
import com.altatix.automator.scan.ScanConfig
import com.altatix.testpilot.agent.engineer.EngineerTask

/**
 * Runs an [EngineerTask.Review] turn through [EngineerSession.dispatch].
 * The charter ids from [config] are passed only when [includeCharters] is set.
 */
internal class ReviewSessionTask(
    private val engineer: EngineerSession,
    private val includeCharters: Boolean,
    private val config: ScanConfig,
) {
    suspend fun runReview(): SessionEnd {
        // toSet drops duplicate charter ids. With includeCharters off, null is passed rather than
        // an empty set.
        val charterIds = if (includeCharters) config.charters.map { it.id }.toSet() else null
        // The first argument is the inverse of includeCharters, so it is true exactly when
        // charterIds is null.
        return engineer.dispatch(
            EngineerTask.Review(
                !includeCharters,
                charterIds,
            ),
        )
    }
}
