package app.explore

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Answers an explorer's question through the engineer [session]. Calls run one at a time behind
 * [lock], each answer is kept on [source] with its question, and a `null` result from
 * [WebExplorer.runWithRetry] becomes the "The engineer could not answer this time…" text.
 */
internal class EngineerAnswerer(
    private val lock: Mutex,
    private val explorer: WebExplorer,
    private val source: CoverageTracker,
    private val session: EngineerSession,
) {
    /** Asks the engineer one question while holding [lock]. */
    suspend fun askEngineer(question: String): String = lock.withLock {
        // The null check sits outside withLock, so the fallback text is produced after the lock is
        // released; each run of this block builds a new DescribeScreenTask.
        explorer.runWithRetry("An answer to an explorer", source, ::isFallbackAnswer) {
            DescribeScreenTask(session, question).runDescribe()
        }.also { source.addQuestion(question, it) }
    } ?: "The engineer could not answer this time; go on with what the app shows."

    /** True for the "engineer could not answer" fallback text. */
    private fun isFallbackAnswer(result: String): Boolean =
        result.startsWith("The engineer could not answer")
}
