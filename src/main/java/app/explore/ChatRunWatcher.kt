package app.explore

import com.altatix.client.response.TestChatRun
import com.altatix.client.response.TestChatWatch
import com.altatix.testpilot.TestAccess
import kotlinx.coroutines.flow.Flow

/**
 * Watch a test run, folding the event stream into [TestChatRun] snapshots.
 */
public interface ChatRunWatcher {
  /**
   * Watch one run to its end, emitting a [TestChatRun] snapshot on every event. The whole run is
   * a single value that each emission replaces.
   *
   * **Cancel this Flow to stop the run.** Cancelling it cancels the collection of the run's
   * events.
   *
   * Not a suspend function, so it returns the flow without waiting for the turn to run.
   */
  public fun watchChat(
    target: String,
    code: String,
    origin: String,
    access: TestAccess?,
    watch: TestChatWatch,
  ): Flow<TestChatRun>
}
