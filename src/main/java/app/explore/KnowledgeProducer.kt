/*
 * Runs a web scan as a coroutine producer and turns what it finds into saved app knowledge. invoke
 * prepares the run folder, restores a resumed run if one is given, and crawls links on a fresh
 * scan. It then drafts use cases and personas, and runs charters in rounds through the explorer's
 * scheduler until the queue empties, the rounds run out, the budget is spent or a round adds
 * nothing. Ref holders, concurrent collections and two mutexes hold the shared state, so the
 * charter runner, the cancel path and saveResume all see the same round, queue, sessions, screens
 * and links. writeReport and saveResume run after every round and again at the end, and the scan
 * closes with CoverageChanged and ScanEnded.
 */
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
import com.altatix.automator.scan.UseCaseStep
import com.altatix.testpilot.agent.screen.KeptScreen
import com.altatix.testpilot.agent.webexplore.Charter
import com.altatix.testpilot.agent.webexplore.ReplayOutcome
import com.altatix.testpilot.agent.webexplore.resume.ResumeState
import com.altatix.testpilot.agent.webexplore.resume.ResumedScreen
import com.altatix.testpilot.agent.webexplore.resume.ResumedSession
import com.altatix.testpilot.knowledge.AppKnowledge
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * An instance is passed where a suspend producer block is expected, and invoke receives the
 * ProducerScope that every ScanEvent goes through. modelContext and lightContext are handed on
 * unchanged to EngineerSession and to each charter session runner.
 */
internal class KnowledgeProducer(
    private val scanConfig: ScanConfig,
    private val scanExplorer: WebExplorer,
    private val modelContext: AgentContext,
    private val lightContext: AgentContext,
) : suspend (ProducerScope<ScanEvent>) -> Unit {

    /**
     * Order matters here. The folder must exist before restored pictures are copied into it, and
     * restored screens are recorded before any new event. The final report and save run only after
     * the round loop and the replay pass. A cancellation inside the loop runs the cancel-time task
     * under NonCancellable and is then rethrown, so the closing report, save and events are not
     * sent.
     */
    override suspend fun invoke(scope: ProducerScope<ScanEvent>) {
        // runInterruptible on the IO dispatcher lets a cancellation interrupt the blocking
        // directory creation.
        runInterruptible(Dispatchers.IO) { prepareFolder(scanConfig) }
        val chartered = scanConfig.charters.isNotEmpty()
        // Null when no resumeFrom is configured. A non-null resume therefore means resumeFrom is
        // set, which the copy helpers rely on with !!.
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
        // Moving the start back by the time already spent makes the time limit cover the whole
        // run. Example: a resume that had spent 60000 ms, opened at clock 100000, gets startedAt
        // 40000, so shouldStop and the saved spentMillis both count the earlier minute.
        val startedAt = scanExplorer.clock() - (resume?.spentMillis ?: 0L)
        // If listing the pages fails, or loading the extra facts fails, the result is an empty
        // list and the scan goes on.
        val facts = runCatching { scanExplorer.model.listAppPages() }.getOrDefault(emptyList())
        val extraFacts = runCatching { scanExplorer.extraFacts() }.getOrDefault(emptyList())

        val tracker = CoverageTracker(facts, extraFacts)
        resume?.let { tracker.restore(it.coverage, it.questions) }
        // outMutex guards screens, routes and links. The collector fills these lists, while
        // writeReport, saveResume and mapProduct copy them.
        val outMutex = Mutex()
        val screens = ArrayList<ScannedScreen>()
        val routes = ArrayList<ResumedScreen>()
        val links = ArrayList<ScreenLink>()
        // record is the one sink for scan events. Every screen and link, restored or new, passes
        // through it, so the three lists and the producer channel stay in step.
        val record: suspend (ScanEvent) -> Unit = ScanEventCollector(outMutex, routes, scanExplorer, facts, screens, links, scope)::emit
        val factsLoader = FactsLoader(scanExplorer.model)
        val outlines = OutlineCache(scanExplorer.model)
        // Knowledge is stored in the run folder's parent, or in the folder itself when it has no
        // parent. runName is the last element of the folder's path.
        val saver = KnowledgeStore(scanConfig.folder.parent ?: scanConfig.folder)
        val runName = scanConfig.folder.fileName.toString()

        // Replay the screens and links of the resumed scan before anything new runs.
        resume?.let { state ->
            state.screens.forEachIndexed { index, screen ->
                val shot = scanConfig.folder.resolve("restored-%03d.jpg".format(index))
                // Each restored screen gets a numbered copy named by its index, as
                // restored-000.jpg, restored-001.jpg and so on. If the earlier picture is gone the
                // copy is skipped, but the recorded screen still points at that path.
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
            // Links are recorded only after every restored screen, and then the earlier use-cases
            // folder is copied over.
            state.links.forEach { record(LinkFound(it)) }
            runInterruptible(Dispatchers.IO) { finishRestore(scanConfig) }
        }

        // The pulse keeps publishing coverage for the whole scan. It is cancelled and joined only
        // after the final report and save.
        val pulse = scope.launch { tracker.publishTo(scope) }
        val crawled = LinkedHashMap<String, String>()
        // The crawl collector, the charter runner and saveResume all read and set this one holder.
        // It starts from the resumed value, so a limit hit in an earlier run stays set.
        val limited = Ref.BooleanRef()
        limited.element = resume?.limited ?: false
        // The link crawl runs only on a fresh, unchartered scan, and only when the explorer has a
        // crawler. It fills crawled, which later seeds the charter plan and the screen cache.
        if (resume == null && !chartered) {
            try {
                scanExplorer.crawler?.invoke(scanConfig)?.collect(CrawlCollector(limited, tracker, crawled, facts, record))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the scan still stops. Any other crawl failure
                // becomes a failed finding at "/" and the scan goes on.
                throw e
            } catch (e: Exception) {
                tracker.addFinding(
                    ScanFinding(
                        at = "/",
                        text = "The link crawl stopped: " + scanExplorer.describe(e) +
                            ". The explorers went on without it.",
                        kind = "failed",
                    ),
                )
            }
        }

        // Only resumed screens whose path starts with "/" are kept, keyed by their key. With
        // duplicate keys, associate keeps the last one.
        val keptScreens = (resume?.screens ?: emptyList())
            .filter { it.path.startsWith("/") }
            .associate { it.key to KeptScreen(it.path, it.depth, it.reachedBy) }
        val screenCache = ScreenCache(scanExplorer.screenCap, crawled, keptScreens)
        val apiClient = scanConfig.api?.let { api ->
            ApiClient(api, { apiOptions(scanExplorer, scanConfig) }, { apiNotice(scanExplorer) })
        }
        val round = Ref.IntRef()
        round.element = resume?.round ?: 1
        val personasDone = Ref.BooleanRef()
        // A chartered scan always has personasDone true, since the resumed copy sets it as well.
        // So a chartered scan never drafts use cases or personas.
        personasDone.element = resume?.personasDone ?: chartered
        val sessions = AtomicInteger(resume?.sessions ?: 0)
        // These are concurrent collections because charter sessions change them while saveResume
        // reads them.
        val finished = CopyOnWriteArrayList(resume?.finished ?: emptyList())
        val queueRef = Ref.ObjectRef<List<Charter>>()
        queueRef.element = emptyList()
        val activeSessions = ConcurrentHashMap<String, ResumedSession>()
        val liveExplorers = ConcurrentHashMap<String, ScreenExplorer>()
        // saveMutex serialises saveResume calls from the loop, the charter runner and the cancel
        // path. Inside it, outMutex is taken second.
        val saveMutex = Mutex()

        // summary is the charter endings joined by newlines, or null when there are none.
        val summary = try {
            try {
                val runner = EngineerSession(
                    modelContext,
                    lightContext,
                    scanConfig,
                    facts,
                    extraFacts,
                    tracker,
                    scanExplorer.model::ask,
                    record,
                    factsLoader,
                    outlines,
                    apiClient,
                    scanExplorer.sessionOptions,
                    scanExplorer.sessionTools,
                    scanExplorer.sessionLog,
                    scanExplorer.clock,
                )
                val sessionMutex = Mutex()
                // Sessions reach the engineer through this function, which shares sessionMutex and
                // the one runner.
                val askEngineer = EngineerAnswerer(sessionMutex, scanExplorer, tracker, runner)::askEngineer
                // stopCheck is evaluated afresh on every call, so each use rechecks the time
                // budget and whether the screen cache is finished.
                val stopCheck = { shouldStop(scanExplorer, startedAt, screenCache) }

                if (!personasDone.element) {
                    // The product map is built from a snapshot of the screens recorded so far. The
                    // copy is taken under outMutex, so the collector can keep adding screens
                    // meanwhile.
                    val productMap = scanExplorer.mapProduct(
                        scanConfig,
                        outMutex.withLock { screens.toList() },
                        extraFacts,
                    )
                    scanExplorer.runPhase("Drafting the product's use cases", tracker, { useCasesFailed(it) }) {
                        runner.draftUseCases(productMap)
                    }
                    scanExplorer.runPhase("Deriving the personas", tracker, { personasFailed(it) }) {
                        runner.derivePersonas()
                    }
                    // The flag is set only after both runPhase calls return, and it is saved at
                    // once.
                    personasDone.element = true
                    saveResume(
                        saveMutex, queueRef, outMutex, tracker, round, finished, activeSessions, sessions,
                        personasDone, scanExplorer, startedAt, limited, scope, routes, links, liveExplorers, scanConfig,
                    )
                }

                        // Captured before putUseCase overwrites each charter's entry, so the
                        // earlier coverage can still be quoted in the charter text.
                        val prior = scanConfig.charters.associate { it.id to tracker.useCase(it.id) }
                // Each configured charter becomes a use case found by "person", with its persona
                // and start page, and with its notes recorded as what was asked.
                scanConfig.charters.forEach { charter ->
                    tracker.putUseCase(
                        UseCaseCoverage(
                            id = charter.id,
                            title = charter.title,
                            foundBy = "person",
                            persona = charter.persona,
                            start = charter.start,
                            asked = charter.notes,
                        ),
                    )
                }
                var running = resume?.running ?: emptyList()
                // Example: charter uc1, titled Checkout, with notes "pay by card" and an earlier
                // observation x, becomes uc1 "Checkout": pay by card (proving it again; before, it
                // was seen to: x). Without earlier coverage the bracketed part is left out.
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
                        val notes = charter.notes?.let { ": $it" } ?: ""
                        Charter(
                            charter.title,
                            "person",
                            charter.start?.let { CharterPlanner.areaOf(it) },
                            charter.start,
                            charter.persona,
                            charter.id + " \"" + charter.title + "\"" + notes + before,
                        )
                    }
                } else {
                    // A resumed, unchartered scan keeps its saved queue. Otherwise the planner
                    // works from the crawled pages, or from "/" alone when the crawl found none.
                    resume?.queued ?: CharterPlanner.plan(
                        tracker.snapshot(),
                        crawled.values.toList().ifEmpty { listOf("/") },
                    )
                }
                // A resumed or chartered scan runs its whole queue in the first round.
                var takeAll = resume != null || chartered
                val endings = ArrayList<String>()
                val seen = ConcurrentHashMap.newKeySet<Charter>()
                // A chartered scan runs a single round, because lastRound equals the starting
                // round. Any other scan runs up to maxRounds.
                val lastRound = if (chartered) round.element else scanExplorer.maxRounds

                while (round.element <= lastRound) {
                    // takeAll is false after the first pass. So every later round, and the first
                    // round of a fresh unchartered scan, takes at most firstRoundCap charters from
                    // the front of the queue.
                    val batch = if (takeAll) queue else queue.take(scanExplorer.firstRoundCap)
                    takeAll = false
                    // By precedence this reads as: the batch is empty and nothing is running, or a
                    // stop is due.
                    if (batch.isEmpty() && running.isEmpty() || stopCheck()) {
                        break
                    }
                    val useCasesBefore = tracker.snapshot().useCases.size
                    val runningByCharter = running.associateBy { it.charter }
                    // Sessions carried over from the resume run first. queueRef shows the whole
                    // round to saveResume while the scheduler works.
                    queueRef.element = running.map { it.charter } + batch
                    // Resumed sessions are carried only into the first round that actually runs.
                    running = emptyList()
                    // The scheduler gets the stop check, a predicate on each ending, and a handler
                    // that turns a thrown exception into a failed ending. Each ending becomes a
                    // line such as "Checkout: done — paid". The dashed part appears only when the
                    // ending has a summary.
                    endings += scanExplorer.scheduler.run(
                        queueRef.element,
                        stopCheck,
                        { charterFailed(it) },
                        { charter, e -> onCharterError(scanExplorer, charter, e) },
                        CharterSessionRunner(
                            runningByCharter, sessions, scanExplorer, modelContext, lightContext, scanConfig, facts, tracker,
                            record, askEngineer, outlines, screenCache, activeSessions, liveExplorers, seen, finished,
                            saveMutex, queueRef, outMutex, round, personasDone, startedAt, limited, scope, routes, links,
                        )::processCharter,
                    ).map { (charter, end) ->
                        "${charter.title}: ${end.reason}" + (end.summary?.let { " \u2014 $it" } ?: "")
                    }
                    // The review is skipped once the budget is spent or the screen cache is
                    // finished.
                    if (!stopCheck()) {
                        scanExplorer.runPhase("The engineer's review", tracker, { reviewFailed(it) }) {
                            runner.review(chartered, scanConfig)
                        }
                    }
                    // An interim report is written after every round, with no summary and true for
                    // ranOutOfBudget.
                    writeReport(tracker, scanConfig, scope, saver, runName, scanExplorer, outMutex, screens, null, true)
                    // The round is advanced before saving, so a resume starts at the next round.
                    round.element++
                    val rest = queue.drop(batch.size)
                    // Charters already finished are dropped, and only one charter per use case stays.
                    queue = (rest + CharterPlanner.followUps(tracker.snapshot()))
                        .filter { candidate -> finished.none { it.title == candidate.title } }
                        .distinctBy { it.useCase ?: it.title }
                    // queueRef is cleared before this save, so the save filters an empty list and
                    // records no queued charters.
                    queueRef.element = emptyList()
                    saveResume(
                        saveMutex, queueRef, outMutex, tracker, round, finished, activeSessions, sessions,
                        personasDone, scanExplorer, startedAt, limited, scope, routes, links, liveExplorers, scanConfig,
                    )
                    // Ends the loop when the round added no use case and no planned charters were
                    // left over, even if follow-ups were added.
                    if (tracker.snapshot().useCases.size == useCasesBefore && rest.isEmpty()) {
                        break
                    }
                }

                // Once true, limited stays true. It also becomes true here if the budget has run
                // out or the cache is finished.
                limited.element = limited.element || stopCheck()
                // Person charters still marked not tried are closed as not found.
                scanConfig.charters.forEach { charter ->
                    tracker.update(charter.id) { closePersonCharter(it) }
                }
                // Findings from the screen cache are added to the tracker only once, after the
                // loop.
                screenCache.findings().forEach { tracker.addFinding(it) }
                tracker.pinCharters(scanConfig.charters.map { it.id }.toSet())
                tracker.rankCharters(scanConfig.charters.map { it.id })
                scanExplorer.finishCoverage(tracker)
                // Runs only when the explorer provides a replay. Each walked use case with
                // recorded steps is replayed once, in turn. A failure gives a null outcome, which
                // leaves replayed null and no pictures, while a cancellation still propagates.
                scanExplorer.replay?.let { replay ->
                    tracker.snapshot().useCases
                        .filter { it.state == "walked" && it.steps.isNotEmpty() }
                        .forEach { coverage ->
                            val outcome = try {
                                replay(scanConfig, coverage)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                null
                            }
                            tracker.update(coverage.id) { applyReplay(outcome, it) }
                        }
                }
                endings.joinToString("\n").ifBlank { null }
            } catch (e: CancellationException) {
                // The cancel-time task runs under NonCancellable so it can still suspend in a
                // cancelled coroutine. The cancellation is rethrown afterwards.
                withContext(NonCancellable) {
                    ScanLoopTask(
                        saveMutex, queueRef, outMutex, tracker, round, finished, activeSessions, sessions,
                        personasDone, scanExplorer, startedAt, limited, scope, routes, links, liveExplorers, scanConfig,
                    ).runScan()
                }
                throw e
            }
        } finally {
            // Runs on every exit, whether normal, failing or cancelled. When the config has no
            // api, apiClient is null and nothing is closed.
            withContext(NonCancellable) { apiClient?.close() }
        }

        // The final report carries the summary and the real limited flag, and the final resume
        // save follows it.
        writeReport(tracker, scanConfig, scope, saver, runName, scanExplorer, outMutex, screens, summary, limited.element)
        saveResume(
            saveMutex, queueRef, outMutex, tracker, round, finished, activeSessions, sessions,
            personasDone, scanExplorer, startedAt, limited, scope, routes, links, liveExplorers, scanConfig,
        )
        // The pulse is stopped before the final coverage is computed and sent, so the two closing
        // events go out after it has finished.
        pulse.cancelAndJoin()
        val coverage = tracker.finish(summary, limited.element)
        scope.send(CoverageChanged(coverage))
        // ScanEnded carries zero in its first two fields, then the limited flag and the final
        // coverage.
        scope.send(ScanEnded(0, 0, limited.element, coverage))
    }

    // Produces scan events and saves the knowledge built from a session's coverage.

  companion object {
    /**
     * The coverage and the request briefs are built outside the guarded block, so failures there
     * propagate to the caller. Only the screen snapshot, building the knowledge and the save are
     * guarded.
     */
    private suspend fun writeReport(
      coverageTracker: CoverageTracker,
      config: ScanConfig,
      producer: ProducerScope<ScanEvent>,
      knowledgeStore: KnowledgeStore,
      name: String,
      explorer: WebExplorer,
      lock: Mutex,
      screens: List<ScannedScreen>,
      stopReason: String?,
      ranOutOfBudget: Boolean,
    ) {
      // A null stopReason marks an interim report from the round loop.
      val completed = coverageTracker.finalizeCoverage(stopReason, ranOutOfBudget)
      val briefs = UseCaseCollector.buildRequests(completed.useCases, null, origin = config.origin)
      producer
        .runCatching {
          val start = explorer.clock()
          val screenSnapshot: List<ScannedScreen> =
            lock
              .withLock {
                // The list is copied under the lock, so the collector can keep appending while the
                // knowledge is built.
                screens.toList()
              }
          val knowledge: AppKnowledge = AppKnowledge.fromScanCoverage(name, config.root, config.origin, start, completed, screenSnapshot, briefs)
          knowledgeStore.saveAsync(knowledge)
        }
        .onFailure {
          // Other failures are swallowed; a cancellation still propagates once the coroutine is no longer active.
          if (it is CancellationException) {
            // ensureActive throws only if this coroutine itself is cancelled. A cancellation
            // exception from the save while the coroutine is still active is dropped like any
            // other failure.
            coroutineContext.ensureActive()
          }
        }
    }

    /** [saveResume] as the charter runner and the save on cancel call it. */
    internal suspend fun runScanLoop(
        mutex: Mutex,
        pendingCharters: Ref.ObjectRef<List<Charter>>,
        screensLock: Mutex,
        coverage: CoverageTracker,
        round: Ref.IntRef,
        charters: CopyOnWriteArrayList<Charter>,
        resumedSessions: ConcurrentHashMap<String, ResumedSession>,
        sessionCounter: AtomicInteger,
        personasDerived: Ref.BooleanRef,
        webExplorer: WebExplorer,
        startedAt: Long,
        limited: Ref.BooleanRef,
        scope: ProducerScope<ScanEvent>,
        resumedScreens: List<ResumedScreen>,
        links: List<ScreenLink>,
        explorersById: ConcurrentHashMap<String, ScreenExplorer>,
        config: ScanConfig,
    ) = saveResume(
        mutex, pendingCharters, screensLock, coverage, round, charters, resumedSessions, sessionCounter, personasDerived,
        webExplorer, startedAt, limited, scope, resumedScreens, links, explorersById, config,
    )

    /**
     * Best-effort persistence of the scan's resumable state to the config folder, taken under
     * [mutex] so the captured fields are consistent with any in-flight mutation. A failed write
     * never fails the scan; on a cancellation failure the coroutine's own cancellation is
     * still honoured.
     */
    private suspend fun saveResume(
        mutex: Mutex,
        charters: Ref.ObjectRef<List<Charter>>,
        lock: Mutex,
        coverage: CoverageTracker,
        round: Ref.IntRef,
        excluded: CopyOnWriteArrayList<Charter>,
        resumed: ConcurrentHashMap<String, ResumedSession>,
        sessions: AtomicInteger,
        personasDerived: Ref.BooleanRef,
        explorer: WebExplorer,
        startedAt: Long,
        limited: Ref.BooleanRef,
        scope: ProducerScope<ScanEvent>,
        screens: List<ResumedScreen>,
        links: List<ScreenLink>,
        explorers: ConcurrentHashMap<String, ScreenExplorer>,
        config: ScanConfig,
    ): Unit = mutex.withLock {
        // Pending charters leave out those already finished and those owned by an active session,
        // so no charter is saved as both queued and running.
        val pendingSnapshot = charters.element.filterNot { ch ->
            ch in excluded || resumed.values.any { it.charter == ch }
        }
        // This is the second lock. saveMutex is already held, so the order is always saveMutex
        // first, then outMutex.
        val (screensSnapshot, linksSnapshot) = lock.withLock {
            screens.toList() to links.toList()
        }
        // spentMillis is measured from the shifted start, so it includes time spent by earlier
        // runs.
        val savePayload = ResumeState(
            coverage = coverage.getCoverage(),
            questions = coverage.getAnsweredQuestions(),
            screens = screensSnapshot,
            links = linksSnapshot,
            round = round.element,
            finished = excluded.toList(),
            queued = pendingSnapshot,
            running = resumed.values.sortedBy { it.id }.map { session ->
                val live = explorers[session.id]?.currentScreenText() ?: session.brief
                session.copy(brief = live)
            },
            sessions = sessions.get(),
            personasDone = personasDerived.element,
            spentMillis = explorer.clock() - startedAt,
            limited = limited.element,
        )
        // Save failures are ignored. A cancellation is rethrown only when the coroutine itself is
        // cancelled.
        scope.runCatching { ResumeStore.saveResume(config.folder, savePayload) }
            .onFailure { cause -> if (cause is CancellationException) currentCoroutineContext().ensureActive() }
    }

    // Producer of scan events. Its helpers set up the scan folder, copy resume data,
    // open agents, classify session ends and update use-case coverage.

    private fun createFolder(config: ScanConfig): Path = Files.createDirectories(config.folder)

    // Copies a resumed screen's picture from the earlier run, when it is still there.
    private fun copyResumedPicture(config: ScanConfig, screen: ResumedScreen, target: Path) {
      // resumeFrom must be set here, and callers reach this only inside the resume branch. A
      // missing source file is skipped without error.
      val source = config.resumeFrom!!.resolve(screen.picture)
      if (Files.isRegularFile(source)) {
        // REPLACE_EXISTING lets a later run into the same folder overwrite pictures that were
        // restored before.
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
      }
    }

    // Copies the earlier run's use-cases folder into this run's folder.
    private fun copyResumedUseCases(config: ScanConfig) {
      // Only a directory is copied. Anything else at that path is ignored.
      val source = config.resumeFrom!!.resolve("use-cases")
      if (Files.isDirectory(source)) {
        val sourceFile = source.toFile()
        val targetFile = config.folder.resolve("use-cases").toFile()
        // With overwrite set to true, files already in the target are replaced by the earlier
        // run's copies.
        sourceFile.copyRecursively(targetFile, overwrite = true)
      }
    }

    /**
     * Builds an agent with the configured session. The API client uses it as its options supplier.
     */
    private fun agentFor(explorer: WebExplorer, config: ScanConfig): HttpSession =
      explorer.agentFactory(config.session)

    /**
     * Uses the same factory with a null session. The API client uses it as its notice supplier.
     */
    private fun agentWithoutSession(explorer: WebExplorer): HttpSession =
      explorer.agentFactory(null)

    // True once the time limit has passed since startedAt or the run has finished.
    private fun shouldStop(explorer: WebExplorer, startedAt: Long, run: ScreenCache): Boolean =
      explorer.clock() - startedAt >= explorer.timeLimit || run.isFinished()

    /**
     * This predicate and the two below are identical. Each is true only when the ending's reason
     * is "model".
     */
    private fun endedByModel(end: SessionEnd): Boolean = end.reason == "model"

    private fun stoppedByModel(end: SessionEnd): Boolean = end.reason == "model"

    private fun finishedByModel(end: SessionEnd): Boolean = end.reason == "model"

    private fun stepIntent(step: UseCaseStep): CharSequence = step.intent

    /**
     * True when the ending's reason is one of the explorer's failure keywords. The charter itself
     * is ignored.
     */
    private fun isStoppingEnd(pair: Pair<Charter, SessionEnd>): Boolean {
      val (_, end) = pair
      return WebExplorer.failureKeywords.contains(end.reason)
    }

    /**
     * A thrown exception becomes a "failed" ending that carries the described error and zero in
     * its last two fields.
     */
    private fun failedSession(explorer: WebExplorer, charter: Charter, e: Exception): Pair<Charter, SessionEnd> =
      charter to SessionEnd("failed", explorer.describe(e), 0, 0)

    // Use cases that were never tried are reported as not found.
    private fun markNotFound(coverage: UseCaseCoverage): UseCaseCoverage {
      // Example: a not-tried use case with no why becomes not-found, with the text "No session
      // found it in the app." An existing why is kept. Any other state is returned unchanged.
      val result: UseCaseCoverage
      if (coverage.state == "not-tried") {
        val why = coverage.why ?: "No session found it in the app."
        result = coverage.copy(state = "not-found", why = why)
      } else {
        result = coverage
      }
      return result
    }

    private fun withReplay(outcome: ReplayOutcome?, coverage: UseCaseCoverage): UseCaseCoverage {
      // A null outcome sets replayed to null and the picture list to empty.
      val passed = outcome?.passed
      val pictures = outcome?.pictures ?: emptyList()
      return coverage.copy(replayed = passed, replay = pictures)
    }

    // The producer's names for its helpers.
    private fun prepareFolder(config: ScanConfig): Path = createFolder(config)
    private fun restoreShot(config: ScanConfig, screen: ResumedScreen, target: Path) = copyResumedPicture(config, screen, target)
    private fun finishRestore(config: ScanConfig) = copyResumedUseCases(config)
    private fun apiOptions(explorer: WebExplorer, config: ScanConfig): HttpSession = agentFor(explorer, config)
    private fun apiNotice(explorer: WebExplorer): HttpSession = agentWithoutSession(explorer)
    private fun useCasesFailed(end: SessionEnd): Boolean = endedByModel(end)
    private fun personasFailed(end: SessionEnd): Boolean = stoppedByModel(end)
    private fun reviewFailed(end: SessionEnd): Boolean = finishedByModel(end)
    private fun stepText(step: UseCaseStep): CharSequence = stepIntent(step)
    /**
     * The scheduler applies this predicate to every charter ending.
     */
    private fun charterFailed(pair: Pair<Charter, SessionEnd>): Boolean = isStoppingEnd(pair)
    /**
     * The scheduler calls this when a charter throws, and takes the failed ending it returns.
     */
    private fun onCharterError(explorer: WebExplorer, charter: Charter, e: Exception): Pair<Charter, SessionEnd> = failedSession(explorer, charter, e)
    private fun closePersonCharter(coverage: UseCaseCoverage): UseCaseCoverage = markNotFound(coverage)
    private fun applyReplay(outcome: ReplayOutcome?, coverage: UseCaseCoverage): UseCaseCoverage = withReplay(outcome, coverage)
  }
}
