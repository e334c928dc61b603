package app.explore

import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScreenLink
import com.altatix.testpilot.agent.webexplore.Charter
import com.altatix.testpilot.agent.webexplore.resume.ResumeState
import com.altatix.testpilot.agent.webexplore.resume.ResumedScreen
import com.altatix.testpilot.agent.webexplore.resume.ResumedSession
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class KnowledgeProducer(
    private val driver: PlatformDriver,
    private val explorerFactory: ExplorerFactory,
    private val switchPane: (suspend (paneIndex: Int) -> Unit)? = null,
    private val followUpMaxPerProbePass: Int? = null,
    private val hypothesisReporter: HypothesisReporter? = null,
    // Time source; elapsed scan time is measured against it.
    private val clock: () -> Long,
) {
    /**
     * Best-effort persistence of the scan's resumable state to the config folder, taken under
     * [mutex] so the captured fields are consistent with any in-flight mutation. A failed write
     * never fails the scan; on a cancellation failure the coroutine's own cancellation is
     * still honoured.
     */
    private suspend fun collectResumeState(
        mutex: Mutex,
        charters: Ref.ObjectRef<List<Charter>>,
        lock: Mutex,
        coverage: CoverageTracker,
        producer: Ref.IntRef,
        excluded: CopyOnWriteArrayList<Charter>,
        resumed: ConcurrentHashMap<String, ResumedSession>,
        round: AtomicInteger,
        firstPass: Ref.BooleanRef,
        scan: KnowledgeProducer,
        startedAt: Long,
        limited: Ref.BooleanRef,
        scope: ProducerScope<ScanEvent>,
        screens: MutableList<ResumedScreen>,
        links: MutableList<ScreenLink>,
        explorers: ConcurrentHashMap<String, ScreenExplorer>,
        config: ScanConfig,
    ): Unit = mutex.withLock {
        // Charters already running as open sessions are left out, so each charter is saved once,
        // either as pending or as an open session, never both.
        val pendingSnapshot = charters.element.filterNot { ch ->
            ch in excluded || resumed.values.any { it.charter == ch }
        }
        // Screens and links are copied together under the second lock so the saved pair matches.
        // That lock is always taken inside mutex here.
        val (screensSnapshot, linksSnapshot) = lock.withLock {
            screens.toList() to links.toList()
        }
        // Elapsed time is the clock difference: a start of 1000 and a reading of 4500 save 3500
        // ms.
        val savePayload = ResumeState(
            coverage = coverage.getCoverage(),
            answeredQuestions = coverage.getAnsweredQuestions(),
            screens = screensSnapshot,
            links = linksSnapshot,
            producerCounter = producer.element,
            avoid = excluded.toList(),
            pendingCharters = pendingSnapshot,
            openSessions = resumed.values.sortedBy { it.id }.map { session ->
                val live = explorers[session.id]?.currentScreenText() ?: session.brief
                // The live screen text of a still-registered explorer replaces the stored brief.
                // Sessions are sorted by id so the saved order is stable.
                session.copy(brief = live)
            },
            roundNumber = round.get(),
            firstPassComplete = firstPass.element,
            elapsedMillis = scan.clock() - startedAt,
            limitedRound = limited.element,
        )
        // If the coroutine is still active, a CancellationException from the save is swallowed
        // like any other error.
        scope.runCatching { ResumeStore.saveResume(config.folder, savePayload) }
            .onFailure { cause -> if (cause is CancellationException) currentCoroutineContext().ensureActive() }
    }

}
