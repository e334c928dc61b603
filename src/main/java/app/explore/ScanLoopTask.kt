/*
 * Bundles the state one scan loop needs and hands all of it to KnowledgeProducer.runScanLoop in a
 * single suspending call. The Ref boxes, concurrent maps, copy-on-write list, atomic counter and
 * mutexes are held by reference, so any changes the loop makes to them are seen by the code that
 * built this task. Scan events leave through the producer scope's channel.
 */
package app.explore

import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScreenLink
import com.altatix.testpilot.agent.webexplore.Charter
import com.altatix.testpilot.agent.webexplore.resume.ResumedScreen
import com.altatix.testpilot.agent.webexplore.resume.ResumedSession
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex

/**
 * Runs [KnowledgeProducer.runScanLoop] with the shared scan state; scan events go to [events].
 */
class ScanLoopTask(
    private val charterMutex: Mutex,
    private val pendingCharters: Ref.ObjectRef<List<Charter>>,
    private val screensLock: Mutex,
    private val coverage: CoverageTracker,
    private val round: Ref.IntRef,
    private val charterList: CopyOnWriteArrayList<Charter>,
    private val sessions: ConcurrentHashMap<String, ResumedSession>,
    private val sessionCounter: AtomicInteger,
    private val personasDerived: Ref.BooleanRef,
    private val webExplorer: WebExplorer,
    private val startedAt: Long,
    private val limited: Ref.BooleanRef,
    private val events: ProducerScope<ScanEvent>,
    private val screens: List<ResumedScreen>,
    private val screenLinks: List<ScreenLink>,
    private val screenStates: ConcurrentHashMap<String, ScreenExplorer>,
    private val config: ScanConfig,
) {
    /**
     * Suspends until runScanLoop returns; adds no locking, retries or error handling, so any
     * exception from the loop reaches the caller unchanged.
     */
    suspend fun runScan() {
        // Arguments go positionally in constructor order; swapping two same-typed ones, such as
        // the mutexes or the BooleanRef flags, still compiles but mixes them up.
        KnowledgeProducer.runScanLoop(
            charterMutex,
            pendingCharters,
            screensLock,
            coverage,
            round,
            charterList,
            sessions,
            sessionCounter,
            personasDerived,
            webExplorer,
            startedAt,
            limited,
            events,
            screens,
            screenLinks,
            screenStates,
            config,
        )
    }
}
