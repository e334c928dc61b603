package app.explore

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive

/**
 * One test replays at a time per key; replay jobs are cancellable.
 *
 * run() launches the replay on the runner's own scope and awaits it; a
 * second run() for a key already in flight is refused.
 */
class ReplayRunner(
  private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {

  /**
   * Maps each key to its replay job from a successful claim until that run() call returns.
   */
  private val running = ConcurrentHashMap<String, Deferred<*>>()

  /**
   * Run `block` on the runner's scope and await its result here. Once the
   * wait ends, however it ends, the job is cancelled and the key released.
   * Cancelling the key with cancel(key) cancels the replay itself, and
   * run() then throws TestRunException(409).
   */
  suspend fun <T> run(key: String, block: suspend () -> T): T {
    // The job starts only once the key is claimed, so a refused call never runs its block. With
    // SupervisorJob, a failing block leaves other replays running, and await rethrows its
    // exception here.
    val job = scope.async(start = CoroutineStart.LAZY) { block() }
    if (running.putIfAbsent(key, job) != null) {
      job.cancel()
      throw TestRunException(409, "This test is already running.")
    }
    job.start()
    try {
      return job.await()
    } catch (e: CancellationException) {
      // the replay itself was cancelled while the caller is still active:
      // report it as a conflict rather than a cancellation.
      if (job.isCancelled && coroutineContext.isActive) {
        throw TestRunException(409, "Stopped.")
      }
      throw e
    } finally {
      // Removes the entry only while it still maps to this job.
      running.remove(key, job)
      // Stops the replay when the caller was cancelled mid-await.
      job.cancel()
    }
  }

  /** Cancel the in-flight replay for the key, if any. */
  fun cancel(key: String) {
    // The key stays claimed until the awaiting run() releases it in its finally.
    running[key]?.cancel()
  }

  /** Cancels the runner's scope and every job on it. */
  fun close() {
    scope.cancel()
  }
}
