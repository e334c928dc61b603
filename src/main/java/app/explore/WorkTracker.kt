package app.explore

import com.altatix.notification.Work
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the long work going on (test runs, scans, explores) from its [begin] to its end, and logs how each ended.
 */
class WorkTracker {
    private val logger = System.getLogger(WorkTracker::class.java.name)

    /** The work going on now. */
    private val running = ConcurrentHashMap.newKeySet<JobProgress>()

    /** Starts tracking [work]; the handle tells how it ended, once. */
    fun begin(work: Work): JobProgress =
        JobProgress(work) { progress, how ->
            if (running.remove(progress)) logger.log(System.Logger.Level.INFO, "${work.title} (${work.kind}) $how")
        }.also { running += it }

    companion object {
        private val default = WorkTracker()

        /** The program's one tracker. */
        fun createDefault(): WorkTracker = default
    }
}

/** One piece of work a [WorkTracker] follows: end it with [complete], [cancel] or [fail]. */
class JobProgress(val work: Work, private val onEnd: (JobProgress, String) -> Unit) {
    /** The work is done; [summary] says what it did. */
    fun complete(summary: String) = onEnd(this, "done: $summary")

    /** The work was stopped. */
    fun cancel() = onEnd(this, "stopped")

    /** [cancel], as the chat's turn calls it. */
    fun abort() = cancel()

    /** The work failed with [message]. */
    fun fail(message: String) = onEnd(this, "failed: $message")
}
