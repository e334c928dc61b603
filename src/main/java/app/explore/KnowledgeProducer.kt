package app.explore

import com.altatix.ai.session.SessionEnd
import com.altatix.automator.scan.CoverageChanged
import com.altatix.automator.scan.LinkFound
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScanEnded
import com.altatix.automator.scan.ScanFinding
import com.altatix.automator.scan.ScannedScreen
import com.altatix.automator.scan.ScreenFound
import com.altatix.automator.scan.ScreenLink
import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.testpilot.agent.screen.KeptScreen
import com.altatix.testpilot.agent.webexplore.Charter
import com.altatix.testpilot.agent.webexplore.resume.ResumedSession
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class KnowledgeProducer(
    private val scanConfig: ScanConfig,
    private val explorerRef: WebExplorer,
    private val filterA1: ScanFilter,
    private val filterB1: ScanFilter,
) : suspend (ProducerScope<ScanEvent>) -> Unit {

    override suspend fun invoke(scope: ProducerScope<ScanEvent>) {
        // Blocking file work runs on IO and is interrupted if the scan is cancelled.
        runInterruptible(Dispatchers.IO) { prepareFolder(scanConfig) }
        val chartered = scanConfig.charters.isNotEmpty()
        val loaded = scanConfig.resumeFrom?.let { ResumeStore.load(it) }
        // A chartered scan keeps what was seen before but starts its sessions over.
        val resume = if (chartered) {
            loaded?.copy(
                round = 1,
                finished = emptyList(),
                running = emptyList(),
                queued = emptyList(),
                personasDone = true,
                spentMillis = 0L,
            )
        } else {
            loaded
        }
        // Time already spent in a resumed run is subtracted, so the stop check counts the whole
        // scan and not just this process. A chartered scan resets spentMillis to 0 and gets the
        // full budget.
        val startedAt = explorerRef.clock() - (resume?.spentMillis ?: 0L)
        // If the model's facts cannot be read, the scan goes on with none.
        val facts = runCatching { explorerRef.model.facts() }.getOrDefault(emptyList())
        val extraFacts = runCatching { explorerRef.extraFacts() }.getOrDefault(emptyList())

        val tracker = CoverageTracker(facts, extraFacts)
        resume?.let { tracker.restore(it.coverage, it.questions) }
        val outMutex = Mutex()
        val screens = ArrayList<ScannedScreen>()
        val routes = ArrayList<String>()
        val links = ArrayList<ScreenLink>()
        // Screens, routes and links are appended under outMutex so reports and resume saves read a
        // consistent list. The send happens outside the lock, so a slow consumer never holds it.
        val record: suspend (ScanEvent) -> Unit = { event ->
            outMutex.withLock {
                when (event) {
                    is ScreenFound -> {
                        screens += event.screen
                        routes += event.screen.path
                    }
                    is LinkFound -> links += event.link
                    else -> Unit
                }
            }
            scope.send(event)
        }
        val analyzer = PageAnalyzer(explorerRef.model)
        val judge = StepJudge(explorerRef.model)
        // If the folder has no parent, coverage is saved in the folder itself.
        val saver = ScanCoverageSaver(scanConfig.folder.parent ?: scanConfig.folder)
        val runName = scanConfig.folder.fileName.toString()

        // Replay the screens and links of the resumed scan before anything new runs.
        resume?.let { state ->
            state.screens.forEachIndexed { index, screen ->
                val shot = scanConfig.folder.resolve("restored-%03d.jpg".format(index))
                runInterruptible(Dispatchers.IO) { restoreShot(scanConfig, screen, shot) }
                record(
                    ScreenFound(
                        ScannedScreen(
                            screen.path,
                            screen.title,
                            screen.heading,
                            shot,
                            screen.actions,
                            screen.requests,
                            screen.depth,
                            screen.status,
                            screen.reachedBy,
                        ),
                    ),
                )
            }
            state.links.forEach { record(LinkFound(it)) }
            runInterruptible(Dispatchers.IO) { finishRestore(scanConfig) }
        }

        val pulse = scope.launch { tracker.publishTo(scope) }
        val crawled = LinkedHashMap<String, String>()
        // Ref holders let saveResume and the lambdas below share and update the same state.
        val limited = Ref.BooleanRef()
        limited.element = resume?.limited ?: false
        // The link crawl runs only for a fresh, unchartered scan. A resumed scan already replayed
        // its screens above.
        if (resume == null && !chartered) {
            try {
                explorerRef.crawler?.invoke(scanConfig)?.collect { event ->
                    if (tracker.noteCrawl(event, facts, crawled)) {
                        limited.element = true
                    }
                    record(event)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A crawl failure becomes a finding, and the explorers still run.
                tracker.addFinding(
                    ScanFinding(
                        path = "/",
                        message = "The link crawl stopped: " + explorerRef.describe(e) +
                            ". The explorers went on without it.",
                        status = "failed",
                    ),
                )
            }
        }

        // Only screens whose path starts with "/" are kept for the cache.
        val keptScreens = (resume?.screens ?: emptyList())
            .filter { it.path.startsWith("/") }
            .associate { it.key to KeptScreen(it.path, it.depth, it.reachedBy) }
        val screenCache = ScreenCache(explorerRef.screenFilter, crawled, keptScreens)
        val apiClient = scanConfig.api?.let { api ->
            ApiClient(api, { apiOptions(explorerRef, scanConfig) }, { apiNotice(explorerRef) })
        }
        val round = Ref.IntRef()
        round.element = resume?.round ?: 1
        val personasDone = Ref.BooleanRef()
        // With no resume, a chartered scan skips drafting use cases and deriving personas.
        personasDone.element = resume?.personasDone ?: chartered
        val sessions = AtomicInteger(resume?.sessions ?: 0)
        val finished = CopyOnWriteArrayList(resume?.finished ?: emptyList())
        val queueRef = Ref.ObjectRef<List<Charter>>()
        queueRef.element = emptyList()
        val activeSessions = ConcurrentHashMap<Charter, ResumedSession>()
        val sessionNotes = ConcurrentHashMap<String, String>()
        val saveMutex = Mutex()

        val summary = try {
            try {
                val runner = SessionRunner(
                    filterA1,
                    filterB1,
                    scanConfig,
                    facts,
                    extraFacts,
                    tracker,
                    explorerRef.model::ask,
                    record,
                    analyzer,
                    judge,
                    apiClient,
                    explorerRef.sessionOptions,
                    explorerRef.sessionTools,
                    explorerRef.sessionLog,
                    explorerRef.clock,
                )
                val sessionMutex = Mutex()
                // Sessions may end at the same time, so absorb calls run one at a time.
                val afterSession: suspend (SessionEnd) -> Unit = { end ->
                    sessionMutex.withLock { explorerRef.absorb(end, tracker, runner) }
                }
                val stopCheck = { shouldStop(explorerRef, startedAt, screenCache) }

                if (!personasDone.element) {
                    val productMap = explorerRef.mapProduct(
                        scanConfig,
                        outMutex.withLock { screens.toList() },
                        extraFacts,
                    )
                    explorerRef.runPhase("Drafting the product's use cases", tracker, { useCasesFailed(it) }) {
                        runner.draftUseCases(productMap)
                    }
                    explorerRef.runPhase("Deriving the personas", tracker, { personasFailed(it) }) {
                        runner.derivePersonas()
                    }
                    personasDone.element = true
                    // The save happens right after personas are derived, so a resumed scan will
                    // not redo this phase.
                    saveResume(
                        saveMutex, queueRef, outMutex, tracker, round, finished, activeSessions, sessions,
                        personasDone, explorerRef, startedAt, limited, scope, routes, links, sessionNotes, scanConfig,
                    )
                }

                // Earlier coverage is read before putUseCase replaces each entry, so the queue
                // below can quote it.
                val prior = scanConfig.charters.associate { it.id to tracker.useCase(it.id) }
                scanConfig.charters.forEach { charter ->
                    tracker.putUseCase(
                        UseCaseCoverage(
                            id = charter.id,
                            title = charter.title,
                            kind = "person",
                            persona = charter.persona,
                            start = charter.start,
                            notes = charter.notes,
                        ),
                    )
                }
                var running = resume?.running ?: emptyList()
                var queue = if (chartered) {
                    scanConfig.charters.map { charter ->
                        // Tell the explorer what an earlier run already saw of this charter.
                        val before = prior[charter.id]?.let { coverage ->
                            listOfNotNull(
                                coverage.observed?.let { "it was seen to: $it" },
                                coverage.steps.filter { it.passed }.takeIf { it.isNotEmpty() }
                                    ?.joinToString("; ", "its steps were: ") { stepText(it) },
                            ).joinToString(". ").ifEmpty { null }?.let { " (proving it again; before, $it)" }
                        } ?: ""
                        // The charter text then reads like: id "title": notes (proving it again;
                        // before, it was seen to: …).
                        val notes = charter.notes?.let { ": $it" } ?: ""
                        Charter(
                            charter.title,
                            "person",
                            charter.start?.let { CharterPlanner.normalizeStart(it) },
                            charter.start,
                            charter.persona,
                            charter.id + " \"" + charter.title + "\"" + notes + before,
                        )
                    }
                } else {
                    // If the crawl found no routes, planning starts from "/".
                    resume?.queued ?: CharterPlanner.plan(
                        tracker.snapshot(),
                        crawled.values.toList().ifEmpty { listOf("/") },
                    )
                }
                // A resumed or chartered scan runs its whole queue in the first round.
                var takeAll = resume != null || chartered
                val endings = ArrayList<String>()
                val seen = ConcurrentHashMap.newKeySet<String>()
                // A chartered scan runs exactly one round, because round starts at 1 and the loop
                // ends once it is incremented.
                val lastRound = if (chartered) round.element else explorerRef.maxRounds

                while (round.element <= lastRound) {
                    // Only the first round may take the whole queue. Every later round takes at
                    // most firstRoundCap charters and leaves the rest for the next round.
                    val batch = if (takeAll) queue else queue.take(explorerRef.firstRoundCap)
                    takeAll = false
                    // The loop stops when there is nothing new and nothing to resume, or when the
                    // stop check trips.
                    if (batch.isEmpty() && running.isEmpty() || stopCheck()) {
                        break
                    }
                    val useCasesBefore = tracker.snapshot().useCases.size
                    val runningByCharter = running.associateBy { it.charter }
                    // Sessions interrupted in the saved run go first and get their saved state
                    // through runningByCharter. queueRef shows saveResume what is in flight during
                    // the round.
                    queueRef.element = running.map { it.charter } + batch
                    // Interrupted sessions are resumed only once, in the first round.
                    running = emptyList()
                    endings += explorerRef.scheduler.run(
                        queueRef.element,
                        stopCheck,
                        { charterFailed(it) },
                        { charter, e -> onCharterError(explorerRef, charter, e) },
                    ) { charter ->
                        sessions.incrementAndGet()
                        val end = explorerRef.explore(
                            charter, runningByCharter[charter], filterA1, filterB1, scanConfig, facts, tracker,
                            record, afterSession, judge, screenCache, activeSessions, sessionNotes, seen,
                        )
                        // The charter is marked finished before the save, so a resume taken after
                        // this point will not rerun it.
                        finished += charter
                        saveResume(
                            saveMutex, queueRef, outMutex, tracker, round, finished, activeSessions, sessions,
                            personasDone, explorerRef, startedAt, limited, scope, routes, links, sessionNotes,
                            scanConfig,
                        )
                        end
                    }.map { (charter, end) ->
                        "${charter.title}: ${end.reason}" + (end.summary?.let { " \u2014 $it" } ?: "")
                    }
                    // The review is skipped once the stop check has tripped.
                    if (!stopCheck()) {
                        explorerRef.runPhase("The engineer's review", tracker, { reviewFailed(it) }) {
                            runner.review(chartered, scanConfig)
                        }
                    }
                    writeReport(tracker, scanConfig, scope, saver, runName, explorerRef, outMutex, screens, null, true)
                    round.element++
                    val rest = queue.drop(batch.size)
                    // Charters already finished are dropped, and only one charter per use case stays.
                    queue = (rest + CharterPlanner.followUps(tracker.snapshot()))
                        .filter { candidate -> finished.none { it.title == candidate.title } }
                        .distinctBy { it.useCase ?: it.title }
                    // The round's charters are all done, so nothing is left in flight for the save
                    // below.
                    queueRef.element = emptyList()
                    saveResume(
                        saveMutex, queueRef, outMutex, tracker, round, finished, activeSessions, sessions,
                        personasDone, explorerRef, startedAt, limited, scope, routes, links, sessionNotes, scanConfig,
                    )
                    // The loop ends when a round adds no use case and nothing was left over.
                    // Follow-ups alone do not keep it going.
                    if (tracker.snapshot().useCases.size == useCasesBefore && rest.isEmpty()) {
                        break
                    }
                }

                // The scan counts as limited if the stop check holds at the end, even if the crawl
                // never set it.
                limited.element = limited.element || stopCheck()
                scanConfig.charters.forEach { charter ->
                    tracker.update(charter.id) { closePersonCharter(it) }
                }
                screenCache.findings().forEach { tracker.addFinding(it) }
                tracker.pinCharters(scanConfig.charters.map { it.id }.toSet())
                tracker.rankCharters(scanConfig.charters.map { it.id })
                explorerRef.finishCoverage(tracker)
                explorerRef.replay?.let { replay ->
                    tracker.snapshot().useCases
                        .filter { it.state == "walked" && it.steps.isNotEmpty() }
                        .forEach { coverage ->
                            val outcome = try {
                                // If replay throws, applyReplay gets a null outcome. Cancellation
                                // still propagates.
                                replay(scanConfig, coverage)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                null
                            }
                            tracker.update(coverage.id) { applyReplay(outcome, it) }
                        }
                }
                // The summary is null when no session ended.
                endings.joinToString("\n").ifBlank { null }
            } catch (e: CancellationException) {
                // On cancellation the state is still saved under NonCancellable, so the scan can
                // be resumed. The exception is then rethrown.
                withContext(NonCancellable) {
                    saveResume(
                        saveMutex, queueRef, outMutex, tracker, round, finished, activeSessions, sessions,
                        personasDone, explorerRef, startedAt, limited, scope, routes, links, sessionNotes, scanConfig,
                    )
                }
                throw e
            }
        } finally {
            // The API client is closed on every exit, including cancellation.
            withContext(NonCancellable) { apiClient?.close() }
        }

        writeReport(tracker, scanConfig, scope, saver, runName, explorerRef, outMutex, screens, summary, limited.element)
        saveResume(
            saveMutex, queueRef, outMutex, tracker, round, finished, activeSessions, sessions,
            personasDone, explorerRef, startedAt, limited, scope, routes, links, sessionNotes, scanConfig,
        )
        // The periodic publisher is stopped first, so no update follows the final CoverageChanged.
        pulse.cancelAndJoin()
        val coverage = tracker.finish(summary, limited.element)
        scope.send(CoverageChanged(coverage))
        // ScanEnded is always the last event sent.
        scope.send(ScanEnded(0, 0, limited.element, coverage))
    }
}
