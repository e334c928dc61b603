/*
 * Schedules charters onto at most maxSessions concurrent coroutines and never runs two together
 * that CharterPlanner.sameArea matches. Only the loop touches the queue and the running list, and
 * tasks report back through the completions channel. Results arrive in completion order.
 */
package app.explore

import com.altatix.testpilot.agent.webexplore.Charter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Runs up to [maxSessions] charters concurrently while keeping same-area scheduling conflict-free. */
internal class SessionRunner(private val maxSessions: Int) {
  init {
    require(maxSessions in 1..8) { "1 to 8 explorer sessions may run side by side." }
  }

  /** [runCharters], as the scan's producer calls it. */
  suspend fun <T> run(
    charters: List<Charter>,
    isCancelled: () -> Boolean,
    accepts: (T) -> Boolean,
    onError: ((Charter, Exception) -> T)?,
    action: suspend (Charter) -> T,
  ): List<T> = runCharters(charters, isCancelled, accepts, onError, action)

  suspend fun <T> runCharters(
    charters: List<Charter>,
    isCancelled: () -> Boolean,
    accepts: (T) -> Boolean,
    onError: ((Charter, Exception) -> T)?,
    action: suspend (Charter) -> T,
  ): List<T> = coroutineScope {
    val remaining = ArrayDeque(charters)
    val running = mutableListOf<Charter>()
    val requeued = mutableSetOf<Charter>()
    val completions = Channel<Pair<Charter, T>>(Channel.UNLIMITED)
    val results = mutableListOf<T>()

    while (true) {
      // Once cancelled, nothing new starts, and the loop only drains the sessions already running.
      if (running.size < maxSessions && !isCancelled()) {
        // Picks the first queued charter clear of every running one, so a blocked head does not
        // stall later charters.
        val next =
          remaining.firstOrNull { candidate ->
            running.none { active -> CharterPlanner.sameArea(active, candidate) }
          }
        if (next != null) {
          remaining.remove(next)
          running.add(next)
          launch {
            val result =
              try {
                action(next)
              } catch (error: CancellationException) {
                // Cancellation is rethrown so onError never turns it into a result.
                throw error
              } catch (error: Exception) {
                // Without onError, the failure fails the whole coroutineScope and cancels sibling
                // sessions.
                onError?.invoke(next, error) ?: throw error
              }
            completions.send(next to result)
          }
          continue
        }
      }
      // With nothing running any queued charter could start, so charters are left over only after
      // cancellation.
      if (running.isEmpty()) break
      val (completed, result) = completions.receive()
      running.remove(completed)
      results.add(result)
      // The requeued set limits each charter to one rerun.
      if (accepts(result) && requeued.add(completed)) remaining.addLast(completed)
    }
    results
  }
}
