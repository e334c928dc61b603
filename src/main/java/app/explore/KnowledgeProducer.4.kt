package app.explore

import com.altatix.ai.session.SessionEnd
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.automator.scan.UseCaseStep
import com.altatix.testpilot.agent.webexplore.Charter
import com.altatix.testpilot.agent.webexplore.ReplayOutcome
import com.altatix.testpilot.agent.webexplore.resume.ResumedScreen
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

// Producer of scan events. Its helpers set up the scan folder, copy resume data,
// open agents, classify session ends and update use-case coverage.
internal class KnowledgeProducer : (ProducerScope<in ScanEvent>, Continuation<in Unit>) -> Any? {

  override fun invoke(scope: ProducerScope<in ScanEvent>, continuation: Continuation<in Unit>): Any? =
    collectScreens(scope, continuation)

  companion object {

    // This also creates missing parent folders and does not fail if the folder already exists.
    private fun createFolder(config: ScanConfig): Path = Files.createDirectories(config.folder)

    // Copies a resumed screen's picture from the earlier run, when it is still there.
    private fun copyResumedPicture(config: ScanConfig, screen: ResumedScreen, target: Path) {
      // Callers must only use this when resuming, because a null resumeFrom throws here. A picture
      // missing from the earlier run is skipped without error.
      val source = config.resumeFrom!!.resolve(screen.picture)
      if (Files.isRegularFile(source)) {
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
      }
    }

    // Copies the earlier run's use-cases folder into this run's folder.
    private fun copyResumedUseCases(config: ScanConfig) {
      // As with pictures, this needs resumeFrom set. A missing use-cases folder means nothing is
      // copied.
      val source = config.resumeFrom!!.resolve("use-cases")
      if (Files.isDirectory(source)) {
        val sourceFile = source.toFile()
        val targetFile = config.folder.resolve("use-cases").toFile()
        // Files with the same name in the target are replaced, and files found only in the target
        // are left in place.
        sourceFile.copyRecursively(targetFile, overwrite = true)
      }
    }

    private fun agentFor(explorer: WebExplorer, config: ScanConfig): ExploreAgent =
      explorer.agentFactory(config.session)

    // The agent gets a null session, so it does not use config.session.
    private fun agentWithoutSession(explorer: WebExplorer): ExploreAgent =
      explorer.agentFactory(null)

    // True once the time limit has passed since startedAt or the run has finished.
    private fun isOutOfTime(explorer: WebExplorer, startedAt: Long, run: ExploreRun): Boolean =
      explorer.clock() - startedAt >= explorer.timeLimit || run.isFinished()

    private fun endedByModel(end: SessionEnd): Boolean = end.reason == "model"

    private fun stoppedByModel(end: SessionEnd): Boolean = end.reason == "model"

    private fun finishedByModel(end: SessionEnd): Boolean = end.reason == "model"

    private fun stepIntent(step: UseCaseStep): CharSequence = step.intent

    private fun isStoppingEnd(pair: Pair<Charter, SessionEnd>): Boolean {
      val (_, end) = pair
      // Only the end's reason is checked; the charter is ignored.
      return WebExplorer.stopReasons.contains(end.reason)
    }

    // A session that threw is recorded with reason "failed", the explorer's description of the
    // exception, and zero for both counts.
    private fun failedSession(explorer: WebExplorer, charter: Charter, e: Exception): Pair<Charter, SessionEnd> =
      charter to SessionEnd("failed", explorer.describe(e), 0, 0)

    // Use cases that were never tried are reported as not found.
    private fun markNotFound(coverage: UseCaseCoverage): UseCaseCoverage {
      val result: UseCaseCoverage
      if (coverage.state == "not-tried") {
        // An existing reason is kept, and the default text is only used when why is null.
        val why = coverage.why ?: "No session found it in the app."
        result = coverage.copy(state = "not-found", why = why)
      } else {
        result = coverage
      }
      return result
    }

    private fun withReplay(outcome: ReplayOutcome?, coverage: UseCaseCoverage): UseCaseCoverage {
      // A null outcome clears both fields: passed becomes null and pictures becomes empty, so any
      // earlier pictures on the coverage are dropped.
      val passed = outcome?.passed
      val pictures = outcome?.pictures ?: emptyList()
      return coverage.copy(passed = passed, pictures = pictures)
    }

    fun runScanLoop(
      mutex: Mutex,
      holder: Ref.ObjectRef<*>,
      otherMutex: Mutex,
      tracker: CoverageTracker,
      counter: Ref.IntRef,
      items: CopyOnWriteArrayList<*>,
      entries: ConcurrentHashMap<*, *>,
      order: AtomicInteger,
      flag: Ref.BooleanRef,
      explorer: WebExplorer,
      startedAt: Long,
      otherFlag: Ref.BooleanRef,
      scope: ProducerScope<*>,
      values: List<*>,
      otherValues: List<*>,
      otherEntries: ConcurrentHashMap<*, *>,
      config: ScanConfig,
      continuation: Continuation<*>
    ): Any? =
      collectResumeState(
        mutex,
        holder,
        otherMutex,
        tracker,
        counter,
        items,
        entries,
        order,
        flag,
        explorer,
        startedAt,
        otherFlag,
        scope,
        values,
        otherValues,
        otherEntries,
        config,
        continuation
      )

    fun runSession(
      tracker: CoverageTracker,
      config: ScanConfig,
      scope: ProducerScope<*>,
      store: KnowledgeStore,
      text: String,
      explorer: WebExplorer,
      mutex: Mutex,
      values: List<*>,
      otherText: String,
      enabled: Boolean,
      continuation: Continuation<*>
    ): Any? =
      scanAndCollect(
        tracker,
        config,
        scope,
        store,
        text,
        explorer,
        mutex,
        values,
        otherText,
        enabled,
        continuation
      )
  }
}
