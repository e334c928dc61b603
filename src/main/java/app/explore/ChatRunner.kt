package app.explore

import com.altatix.automator.spec.ScreenFrame
import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.automator.spec.SpecStatus
import com.altatix.client.response.TestChatPace
import com.altatix.client.response.TestChatRun
import com.altatix.client.response.TestChatRunStep
import com.altatix.client.response.TestChatWatch
import com.altatix.testpilot.TestAccess
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Run a spec and watch it, folding its typed [SpecEvent]s from [eventSource] into [TestChatRun]
 * snapshots.
 *
 * [SpecRun.headless] is the *inverse* of the chrome browser choice, and a **live screen frame
 * flow** per target ([framesFor]) is fed from [frameSource] while a headless run is going.
 */
public class ChatRunner(
  private val eventSource: (SpecRun) -> Flow<SpecEvent>,
  private val rootDir: Path,
  private val frameSource: (Int) -> Flow<ScreenFrame> = { port -> ScreenFrameStream(port).frames() },
) : ChatRunWatcher {
  /**
   * One screen frame flow per target, created on first use: [watchChat] emits into the same flow
   * [framesFor] hands out.
   */
  private val frameFlows = ConcurrentHashMap<String, MutableSharedFlow<ScreenFrame>>()

  public companion object {
    private val connectionErrors =
      listOf(
        "ERR_CONNECTION_REFUSED",
        "ECONNREFUSED",
        "ERR_CONNECTION_RESET",
        "ERR_NAME_NOT_RESOLVED",
      )
  }

  /**
   * Live screen frames for a target, shared with the run that watches it.
   */
  public fun framesFor(target: String): Flow<ScreenFrame> = frameFlowFor(target)

  // Get-or-create without a lock: if another thread stored a flow first, putIfAbsent returns that
  // one and the fresh flow is dropped. Replay 1 lets a late subscriber see the latest frame.
  // DROP_OLDEST means tryEmit never fails or suspends.
  private fun frameFlowFor(target: String): MutableSharedFlow<ScreenFrame> =
    frameFlows[target]
      ?: MutableSharedFlow<ScreenFrame>(1, 1, BufferOverflow.DROP_OLDEST).let { fresh ->
        frameFlows.putIfAbsent(target, fresh) ?: fresh
      }

  override fun watchChat(
    target: String,
    code: String,
    origin: String,
    access: TestAccess?,
    watch: TestChatWatch,
  ): Flow<TestChatRun> = channelFlow {
    var state = TestChatRun(status = "running")
    // A fresh per-run directory, addressable by one UUID.
    val runDir =
      runInterruptible(Dispatchers.IO) {
        // Also creates the target's parent directory on first use.
        Files.createDirectories(
          rootDir.resolve(sanitize(target)).resolve(UUID.randomUUID().toString()),
        )
      }
    // The first snapshot goes out only after the run directory exists.
    send(state)
    // Any browser value other than "chrome", null included, runs headless.
    val headless = watch.browser != "chrome"
    // A port for the screen capture is picked only for a headless run.
    val port = if (headless) runInterruptible(Dispatchers.IO) { PortFinder.freePort() } else null
    val frames = frameFlowFor(target)
    val capture: Job? =
      port?.let { launch { frameSource(it).collect { frame -> frames.tryEmit(frame) } } }
    try {
      // The saved session is used only while its file still exists.
      val session = access?.session?.takeIf { path -> Files.exists(path) }
      // The delay between steps follows the pace the caller picked.
      val specRun =
        SpecRun(
          code = code,
          origin = origin,
          sessionFile = session,
          headless = headless,
          runDir = runDir,
          port = port,
          pause = TestChatPace.millis(watch.pace).toDuration(DurationUnit.MILLISECONDS),
        )
      eventSource(specRun).collect { event ->
        state =
          when (event) {
            is SpecEvent.StepBegan -> {
              // A repeated index replaces its earlier entry and moves it to the end, so steps stay
              // in event order, not index order.
              val step =
                state.steps.filter { candidate -> candidate.index != event.index } +
                  TestChatRunStep(index = event.index, title = event.title, status = "running")
              state.copy(steps = step, title = null)
            }
            is SpecEvent.StepEnded -> {
              // The ended entry replaces the running one for the same index. Any error marks the
              // step failed.
              val step =
                state.steps.filter { candidate -> candidate.index != event.index } +
                  TestChatRunStep(
                    index = event.index,
                    title = event.title,
                    status = if (event.error == null) "passed" else "failed",
                    durationMs = event.durationMs,
                    error = event.error,
                  )
              state.copy(steps = step)
            }
            is SpecEvent.Failed ->
              state.copy(
                error = event.message,
                line = event.line,
                snippet = event.snippet,
                screenshot = event.screenshot?.let { shot -> saveScreenshot(target, runDir, shot) },
              )
            is SpecEvent.ActionBegan -> state.copy(title = event.title)
            is SpecEvent.Ended ->
              applyOutcome(state, event.status, event.durationMs, origin).copy(title = null)
            is SpecEvent.CouldNotRun ->
              state.copy(status = "could-not-run", error = event.reason, title = null)
            is SpecEvent.Began, is SpecEvent.TestEnded, is SpecEvent.ActionEnded, is SpecEvent.ConsoleLog -> state
          }
        // Every event emits a snapshot, even when the state is unchanged.
        send(state)
      }
      // Give the frame capture up to two seconds to finish before it is cancelled.
      capture?.let { job -> withTimeoutOrNull(2.seconds) { job.join() } }
    } finally {
      // Runs on cancellation and errors too, so the capture never outlives the run.
      capture?.cancel()
    }
  }

  /**
   * A file already written under one of a target's run directories; resolves a fetch's file name
   * inside them. Null when there is none, or when the name is not a plain file name (segment
   * separators, traversal, hidden files).
   */
  public fun findFileByName(target: String, fileName: String): Path? {
    // Only letters, digits, '.', '_' and '-' pass, and a leading dot is refused, so "..", ".x" and
    // "a/b" all return null.
    if (!Regex("[A-Za-z0-9._-]+").matches(fileName) || fileName.startsWith(".")) return null
    val directory = rootDir.resolve(sanitize(target))
    if (!Files.isDirectory(directory)) return null
    // The stream is closed by use. Files.list gives no order, so with duplicates any run directory
    // may win.
    return Files.list(directory).use { stream ->
      stream
        .map { entry -> entry.resolve(fileName) }
        .filter { candidate -> Files.isRegularFile(candidate) }
        .findFirst()
        .orElse(null)
    }
  }

  /**
   * Apply the run's end to the running state, telling a connection error apart from a genuine
   * test failure.
   */
  private fun applyOutcome(
    run: TestChatRun,
    status: SpecStatus,
    durationMs: Long,
    target: String,
  ): TestChatRun {
    val message = run.error
    // Substring match against the message from a Failed event. A run that ended with no error
    // never counts as a connection problem.
    val couldNotRun = message != null && connectionErrors.any { needle -> message.contains(needle) }
    return when {
      // Order matters: PASSED wins even when an error was recorded, and a connection error
      // overrides FAILED or TIMED_OUT.
      status == SpecStatus.PASSED -> run.copy(status = "passed", durationMs = durationMs)
      couldNotRun ->
        run.copy(
          status = "could-not-run",
          error = "The app did not answer at $target. Start it, then run the test again.",
          durationMs = durationMs,
        )
      // Statuses other than FAILED and TIMED_OUT mean the test never ran properly, not that it
      // failed.
      status != SpecStatus.FAILED && status != SpecStatus.TIMED_OUT ->
        run.copy(
          status = "could-not-run",
          error = message ?: "The run was ${status.name.lowercase()}.",
          durationMs = durationMs,
        )
      else ->
        run.copy(
          status = "failed",
          error = message ?: "The test ${status.name.lowercase().replace('_', ' ')}." ,
          durationMs = durationMs,
        )
    }
  }

  /**
   * Move (or copy, when it lies outside) the failure screenshot into the run directory under an
   * opaque file name. Null when that fails.
   */
  private fun saveScreenshot(name: String, runDir: Path, shot: Path): String? = runCatching {
    // Eight hex characters of a random UUID, e.g. "failed-1a2b3c4d.png".
    val fileName = "failed-${UUID.randomUUID().toString().take(8)}.png"
    val target = runDir.resolve(fileName)
    // Path.startsWith compares whole path segments, not string prefixes. A shot already in the run
    // directory is moved, and one outside it is copied, leaving the source in place.
    if (shot.startsWith(runDir)) {
      Files.move(shot, target, StandardCopyOption.REPLACE_EXISTING)
    } else {
      Files.copy(shot, target, StandardCopyOption.REPLACE_EXISTING)
    }
    fileName
  }.getOrNull()

  /** A filesystem-safe directory segment for a target — not a traversal boundary by itself. */
  private fun sanitize(target: String): String = Regex("[^A-Za-z0-9-]").replace(target, "_")
}
