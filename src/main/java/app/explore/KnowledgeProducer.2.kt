package app.explore

import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScannedScreen
import com.altatix.testpilot.knowledge.AppKnowledge
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Produces scan events and saves the knowledge built from a session's coverage.
internal class KnowledgeProducer(
  private val config: ScanConfig,
  private val explorer: WebExplorer,
  private val agentContextA: AgentContext,
  private val agentContextB: AgentContext,
) {

  companion object {
    /**
     * Finalizes one session's coverage and saves the knowledge built from it.
     */
    private suspend fun scanAndCollect(
      coverageTracker: CoverageTracker,
      config: ScanConfig,
      producer: ProducerScope<ScanEvent>,
      knowledgeStore: KnowledgeStore,
      name: String,
      explorer: WebExplorer,
      lock: Mutex,
      screens: List<ScannedScreen>,
      sessionId: String,
      forceRescan: Boolean,
    ) {
      // Finalizing and building the requests run outside runCatching, so their failures reach the
      // caller instead of being swallowed like save failures.
      val completed = coverageTracker.finalizeCoverage(sessionId, forceRescan)
      val briefs = TestCaseBuilder.buildRequests(completed.useCases, config.origin)
      producer
        .runCatching {
          val start = explorer.clock().toLong()
          val screenSnapshot: List<ScannedScreen> =
            lock
              .withLock {
                // Copying under the lock gives the knowledge a fixed list even if other holders of
                // the same lock keep adding screens.
                screens.toList()
              }
          val knowledge: AppKnowledge = AppKnowledge.fromScanCoverage(name, config.root, config.origin, start, completed, screenSnapshot, briefs)
          knowledgeStore.saveAsync(knowledge)
        }
        .onFailure {
          // Other failures are swallowed; a cancellation still propagates once the coroutine is no longer active.
          if (it is CancellationException) {
            coroutineContext.ensureActive()
          }
        }
    }
  }
}
