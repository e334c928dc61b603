/*
 * Runs one exploration session for a charter and then hands the shared scan state to
 * KnowledgeProducer.runScanLoop. The constructor only stores references: the maps, lists, Ref
 * holders and mutexes are shared with other code, and processCharter changes them in place. A
 * session reuses a resumed session's id, token and brief unless the charter is already excluded,
 * then runs through WebExplorer.runSession. Whether and how that session failed decides if the
 * charter is added to excludedCharters or appended to charters.
 */
package app.explore

import com.altatix.ai.session.SessionEnd
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScanFinding
import com.altatix.automator.scan.ScreenLink
import com.altatix.testpilot.agent.webexplore.Charter
import com.altatix.testpilot.agent.webexplore.resume.ResumedScreen
import com.altatix.testpilot.agent.webexplore.resume.ResumedSession
import com.altatix.testpilot.scenario.AppPage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex

internal class CharterSessionRunner(
  private val resumedSessions: Map<Charter, ResumedSession>,
  private val sessionCounter: AtomicInteger,
  private val webExplorer: WebExplorer,
  private val primaryContext: AgentContext,
  private val secondaryContext: AgentContext,
  private val config: ScanConfig,
  private val appPages: List<AppPage>,
  private val coverage: CoverageTracker,
  private val onEvent: suspend (ScanEvent) -> Unit,
  private val onText: suspend (String) -> String,
  private val outline: OutlineCache,
  private val screenCache: ScreenCache,
  private val resumedSessionsById: ConcurrentHashMap<String, ResumedSession>,
  private val explorersById: ConcurrentHashMap<String, ScreenExplorer>,
  private val excludedCharters: ConcurrentHashMap.KeySetView<Charter, Boolean>,
  private val charters: CopyOnWriteArrayList<Charter>,
  private val mutex: Mutex,
  private val pendingCharters: Ref.ObjectRef<List<Charter>>,
  private val screensLock: Mutex,
  private val round: Ref.IntRef,
  private val personasDerived: Ref.BooleanRef,
  private val startedAt: Long,
  private val limited: Ref.BooleanRef,
  private val scope: ProducerScope<ScanEvent>,
  private val resumedScreens: List<ResumedScreen>,
  private val links: List<ScreenLink>,

) {
  suspend fun processCharter(charter: Charter): Pair<Charter, SessionEnd> {
    // A charter in excludedCharters has already failed once, so its retry ignores any resumed
    // session and starts fresh with a new id and token.
    val session = resumedSessions[charter]?.takeIf { charter !in excludedCharters }
    // New ids come from the shared counter: if it holds 4, this session becomes s5, and
    // incrementAndGet keeps ids unique across concurrent calls.
    val id = session?.id ?: "s${sessionCounter.incrementAndGet()}"
    val token = session?.token ?: webExplorer.sessionName()
    val brief = session?.brief
    val end =
      webExplorer.runSession(
        id,
        charter,
        token,
        brief,
        primaryContext,
        secondaryContext,
        config,
        appPages,
        coverage,
        onEvent,
        onText,
        outline,
        screenCache,
        resumedSessionsById,
        explorersById,
      )
    // a failed session is retried once later in the round; a second failure is recorded too
    val path = charter.start ?: "/"
    val charterTitle = charter.title
    // The end summary, when present, is used in the finding text instead of the raw reason.
    val reason = end.summary ?: end.reason
    // add returns false when the charter is already excluded, so only a first failure enters this
    // branch and a second failure falls through to the else branch.
    if ((end.reason in WebExplorer.failureKeywords) && excludedCharters.add(charter)) {
      coverage.addFinding(
        ScanFinding(
          at = path,
          text = "Session $id ($charterTitle) failed: $reason. It is tried again later in the round.",
          kind = "failed",
        )
      )
    } else {
      if (end.reason in WebExplorer.failureKeywords) {
        coverage.addFinding(
          ScanFinding(
            at = path,
            text = "Session $id ($charterTitle) failed again: $reason.",
            kind = "failed",
          )
        )
      }
      // Reached after a success or after a second failure, so a charter that fails for the first
      // time is not appended here.
      charters += charter
    }
    // Runs after every session, whatever its outcome, and receives the shared round, locks and
    // pending-charter state.
    KnowledgeProducer.runScanLoop(
      mutex = mutex,
      pendingCharters = pendingCharters,
      screensLock = screensLock,
      coverage = coverage,
      round = round,
      charters = charters,
      resumedSessions = resumedSessionsById,
      sessionCounter = sessionCounter,
      personasDerived = personasDerived,
      webExplorer = webExplorer,
      startedAt = startedAt,
      limited = limited,
      scope = scope,
      resumedScreens = resumedScreens,
      links = links,
      explorersById = explorersById,
      config = config,
    )
    return charter to end
  }

}
