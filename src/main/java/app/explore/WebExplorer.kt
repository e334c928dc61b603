/*
 * Turns a scan request into the last coverage ledger the scan produced. transform builds scanFlow,
 * which checks the origins, picks a recorder client, runs a KnowledgeProducer inside a channelFlow
 * and wraps the result in withScreenshots, which renumbers screenshots and rewrites the counts in
 * the ending event. The producer is handed the explorer itself and works through its internal
 * members: the hooks, the round, screen and time caps, runSession, runWithRetry, mapProduct and
 * finishCoverage. runSession records each session in two caller-owned maps before it runs a
 * ScreenExplorer, closes the browser even under cancellation, and then removes the entries.
 */
package app.explore

import com.altatix.ai.ModelChoice
import com.altatix.ai.session.SessionEnd
import com.altatix.automator.scan.AgentActivity
import com.altatix.automator.scan.LinkFound
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.ScanEnded
import com.altatix.automator.scan.ScanFinding
import com.altatix.automator.scan.ScannedScreen
import com.altatix.automator.scan.ScreenFound
import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.testpilot.agent.explorer.ExplorerSession
import com.altatix.testpilot.agent.webexplore.Charter
import com.altatix.testpilot.agent.webexplore.ProductMap
import com.altatix.testpilot.agent.webexplore.ReplayOutcome
import com.altatix.testpilot.agent.webexplore.resume.ResumedSession
import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppPage
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * The web explorer: runs a scan as [ScreenExplorer] sessions, one per [Charter], builds a
 * [ProductMap] from the scanned screens and replays recorded use cases.
 */
class WebExplorer(
    private val aiClient: AgentContext,
    private val store: ScenarioSource,
    private val apiEndpointsLoader: suspend () -> List<ApiEndpoint> = { store.fetchEndpoints() },
    private val startUrlLoader: (suspend () -> String?)? = null,
    private val actionsLoader: (suspend (caseTitle: String) -> List<String>)? = null,
    private val stepLister: (suspend (suiteId: Long, caseId: Long) -> List<String>)? = null,
    private val scanFlowFactory: ((ScanConfig) -> Flow<ScanEvent>)? = ScanSource()::fromConfig,
    private val scanRunner: suspend (ScanConfig) -> Browser = Companion::runScanSession,
    private val workspaceFactory: (Path) -> HttpSession = { path -> FileSession(path) },
    private val replayRunner: (suspend (ScanConfig, UseCaseCoverage) -> ReplayOutcome?)? = Companion::replayUseCase,
    internal val maxRounds: Int = 3,
    internal val firstRoundCap: Int = 6,
    private val parallelSessions: Int = 4,
    private val sessionNameProvider: () -> String = SessionNames::next,
    internal val screenCap: Int = 60,
    internal val timeLimit: Long = 2_700_000L,
    internal val clock: () -> Long = { System.currentTimeMillis() },
) : AsyncTransformer<ScanFlow, ScanCoverage?> {

    // Created once per explorer from parallelSessions, so the session concurrency is fixed at
    // construction.
    internal val scheduler = SessionRunner(parallelSessions)

    // What the scan's producer reads of the explorer: its code, the link crawl, the engineer's hooks and the replay,
    // how many rounds, charters and screens a scan has, how long it may take, and its phases.
    internal val model: ScenarioSource get() = store
    // These getters hand the constructor hooks through unchanged, so a hook left null stays null
    // for the reader.
    internal val crawler get() = scanFlowFactory
    internal val sessionOptions get() = startUrlLoader
    internal val sessionTools get() = actionsLoader
    internal val sessionLog get() = stepLister
    internal val replay get() = replayRunner

    /** The app's API endpoints, from the code. */
    internal suspend fun extraFacts(): List<ApiEndpoint> = apiEndpointsLoader()

    /** A session file's HTTP transport; with none, one without a sign-in. */
    internal fun agentFactory(session: Path?): HttpSession = session?.let(workspaceFactory) ?: FileSession(null)

    // Thin internal entry to the private buildProductMap, so the producer need not see its
    // helpers.
    internal suspend fun mapProduct(config: ScanConfig, screens: List<ScannedScreen>, endpoints: List<ApiEndpoint>): ProductMap =
        buildProductMap(config, screens, endpoints)

    internal fun resolveRouteOf(path: String, openPages: List<AppPage>): String = resolveRoute(path, openPages)

    /** Closes the ledger after the rounds: use cases a blocked persona owns, or only the API offers. */
    internal fun finishCoverage(coverage: CoverageTracker) = applyPersonaBlocks(coverage)

    /** A new session's token, the {run} its data carries. */
    internal fun sessionName(): String = sessionNameProvider()

    // Without the JVM name this member and the private Exception.describe extension would compile
    // to methods with the same JVM signature.
    @JvmName("describeError")
    internal fun describe(error: Exception): String = error.describe()

    /** [runWithRetry] for one phase of the scan (drafting, personas, the review). */
    internal suspend fun <T> runPhase(description: String, coverage: CoverageTracker, failed: (T) -> Boolean, body: suspend () -> T): T? =
        runWithRetry(description, coverage, failed, body)

    // latest starts as null, and whatever the collector stores last is what comes back, so a scan
    // that stores nothing returns null.
    override suspend fun transform(upstream: ScanFlow): ScanCoverage? {
        val latest = AtomicReference<ScanCoverage?>(null)

        scanFlow(upstream.config).collect(CoverageCollector(latest, upstream))

        return latest.get()
    }

    private suspend fun buildProductMap(
        config: ScanConfig,
        screens: List<ScannedScreen>,
        endpoints: List<ApiEndpoint>,
    ): ProductMap {
        // The start path is the first configured start, or "/" when there is none; the start
        // screen is the one with that path, else the first screen, else null when there are no
        // screens.
        val initialStart = (config.start.firstOrNull() ?: "/")
        val initialScreen = screens.find { it.path == initialStart } ?: screens.firstOrNull()
        // The start screen is removed by identity, not by path, so a second screen object with the
        // start path stays; duplicates keep their first occurrence. For screens "/", "/a", "/a"
        // with start "/", reachable holds "/a" once.
        val reachable = screens
            .filter { it !== initialScreen }
            .distinctBy { it.path }
        // Documentation files that the store can read.
        val docs = README_CANDIDATES.filter { candidate ->
            runCatching { store.fetchPage(candidate) }.getOrNull() != null
        }
        // A local extension that copies the four fields a map screen keeps, so start and reachable
        // screens convert the same way.
        fun ScannedScreen.toMapScreen(): ProductMap.Screen =
            ProductMap.Screen(
                path = path,
                title = title,
                heading = heading,
                actions = actions,
            )
        // Documents keep the order of README_CANDIDATES; a fetch that throws or returns null
        // leaves that name out.
        return ProductMap(
            start = initialScreen?.toMapScreen(),
            screens = reachable.map { it.toMapScreen() },
            endpoints = endpoints,
            documents = docs,
        )
    }

    // Origin checks run when scanFlow is called, not when it is collected, so a bad origin or API
    // address throws to the caller at once.
    fun scanFlow(config: ScanConfig): Flow<ScanEvent> {
        OriginParser.validate(config.origin)
        config.api?.let { OriginParser.validate(it) }
        val checker = AiClients.checkerFor(aiClient)
        val lightModel = aiClient.settings().lightModel
        // With a light model configured, the recorder asks for it at "low" effort and falls back
        // to the full client when withModel gives null; the checker always keeps the full client.
        val recorder = if (lightModel != null) {
            aiClient.withModel(ModelChoice(lightModel, "low")) ?: aiClient
        } else {
            aiClient
        }

        // Screenshots from the producer are moved into the scan folder itself.
        return wrapFlow(channelFlow(KnowledgeProducer(config, this, checker, recorder)), config.folder)
    }

    private fun wrapFlow(
        base: Flow<ScanEvent>,
        workspace: Path,
    ): Flow<ScanEvent> = withScreenshots(base, workspace)

    // Runs one charter as a ScreenExplorer session and always returns a SessionEnd unless the
    // coroutine is cancelled; errors, including a browser that fails to open, become a "failed"
    // end.
    internal suspend fun runSession(
        id: String,
        charter: Charter,
        resume: String,
        cookie: String?,
        recorder: AgentContext,
        checker: AgentContext,
        config: ScanConfig,
        openPages: List<AppPage>,
        coverage: CoverageTracker,
        emit: suspend (ScanEvent) -> Unit,
        recall: suspend (String) -> String,
        endpoints: OutlineCache,
        lessons: ScreenCache,
        sessions: MutableMap<String, ResumedSession>,
        registry: MutableMap<String, ScreenExplorer>,
    ): SessionEnd {
        // The entry is in place before any work starts, so the session can be resumed from its
        // charter and notes; a fresh session gets the note "Nothing done yet."
        sessions[id] = ResumedSession(id, charter, resume, cookie ?: "Nothing done yet.")
        emit(AgentActivity(
            "explorer",
            "session-start",
            "${if (cookie != null) "resumed " else ""}${charter.kind} charter: ${charter.title}",
            null,
            clock(),
            id,
            charter.title,
        ))
        val result: SessionEnd = try {
            val client = scanRunner(config)
            try {
                // Each persona becomes one line such as "- Ana (admin): invite users; set plans —
                // blocked: no login", with the role and block parts only when present.
                val offeredPersonas = coverage.snapshot().personas
                    .joinToString("\n") { persona ->
                        buildString {
                            append("- ").append(persona.name)
                            persona.role?.let { append(" (").append(it).append(")") }
                            append(": ").append(persona.goals.joinToString("; "))
                            persona.blocked?.let { append(" — blocked: ").append(it) }
                        }
                    }
                val forSession = ScreenExplorer(
                    recorder,
                    checker,
                    client,
                    config,
                    openPages,
                    coverage,
                    emit,
                    { text -> askWithSession(text, recall, id, charter) },
                    resume,
                    endpoints,
                    ScreenExplorer.defaultBudget(),
                    lessons,
                    clock,
                    id,
                )
                // Registered while exploring so other code holding the registry can reach the
                // running session by its id.
                registry[id] = forSession
                forSession.explore(
                    ExplorerSession(
                        charter = charter,
                        personas = offeredPersonas,
                        resuming = cookie,
                    )
                )
            } finally {
                // NonCancellable lets the browser close even when the session is being cancelled.
                withContext(NonCancellable) {
                    client.close()
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown, so it skips the cleanup and end event below and stops the
            // caller instead of turning into a failed end.
            throw error
        } catch (error: Exception) {
            // The reason "failed" is one of FAILED_REASONS, so callers treat it like any other
            // failed session.
            SessionEnd("failed", error.describe(), 0, 0)
        }
        sessions.remove(id)
        registry.remove(id)
        // The end message is the reason alone, or "reason: summary" when a summary exists.
        emit(AgentActivity(
            "explorer",
            "session-end",
            "${result.reason}${result.summary?.let { ": $it" } ?: ""}",
            null,
            clock(),
            id,
            charter.title,
        ))
        return result
    }

    /**
     * Runs [body] up to twice. A non-null result that is not [failed] is returned; otherwise the
     * last problem is reported as a finding and null is returned.
     */
    internal suspend fun <T> runWithRetry(
        description: String,
        coverage: CoverageTracker,
        failed: (T) -> Boolean,
        body: suspend () -> T,
    ): T? {
        // Stays "no answer" when both attempts return null without throwing.
        var lastProblem = "no answer"
        // The return inside repeat leaves runWithRetry itself, so a good first result skips the
        // second try.
        repeat(2) {
            val result = try {
                body()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                lastProblem = error.describe()
                null
            }
            // A null result counts as a failure just like one that failed rejects.
            if (result != null && !failed(result)) {
                return result
            }
            if (result != null) {
                // A SessionEnd is described by its summary, else its reason; any other result by
                // the first line of its text.
                lastProblem = (result as? SessionEnd)?.let { it.summary ?: it.reason }
                    ?: result.toString().lineSequence().first()
            }
        }
        // For example: "personas failed twice: model. The scan went on without it."
        coverage.addFinding(
            ScanFinding("engineer", "$description failed twice: $lastProblem. The scan went on without it.", kind = "failed")
        )
        return null
    }

    // Uses the first non-blank line of the message, then the class's simple name, and "" for an
    // anonymous class with no message.
    private fun Exception.describe(): String =
        message
            ?.lineSequence()
            ?.firstOrNull { it.isNotBlank() }
            ?: this::class.simpleName
            ?: ""

    // Only absolute paths are normalized; "/a/b#top" becomes the normalized "/a/b" plus "#top",
    // and "/a#" loses its empty fragment.
    private fun resolveRoute(path: String, openPages: List<AppPage>): String {
        if (!path.startsWith("/")) {
            return path
        }

        val pathPart = path.substringBefore('#')
        val hashPart = path.substringAfter('#', "").takeIf(String::isNotEmpty)?.let { "#$it" }.orEmpty()
        return UrlPathNormalizer.normalize(pathPart, openPages) + hashPart
    }

    private fun applyPersonaBlocks(coverage: CoverageTracker) {
        // Keys are lowercased names, so persona matching ignores case; a later persona with the
        // same name replaces an earlier block reason.
        val blockedBy = buildMap {
            coverage.snapshot().personas.forEach { persona ->
                persona.blocked?.let { put(persona.name.lowercase(), it) }
            }
        }
        // Only untried use cases change, and a persona block is checked first, so it wins over the
        // API-only rule.
        coverage.snapshot().useCases.forEach { useCase ->
            if (useCase.state != "not-tried") {
                return@forEach
            }
            val blocker = useCase.persona?.lowercase()?.let { blockedBy[it] }
            if (blocker != null) {
                coverage.updateUseCase(useCase.id) { current ->
                    current.copy(state = "blocked", why = blocker)
                }
                return@forEach
            }
            // Use cases whose whole trace is API calls have no screen to start from.
            if (useCase.foundBy == "engineer" && useCase.start == null &&
                useCase.trace.all { line -> API_CALL.containsMatchIn(line) }
            ) {
                coverage.updateUseCase(useCase.id) { current ->
                    current.copy(state = "not-in-ui", why = "only the API offers it: no screen starts it")
                }
            }
        }
    }

    companion object {
        /**
         * Session end reasons that runWithRetry's callers treat as a failed attempt.
         */
        private val FAILED_REASONS = setOf("failed", "model")

        /** The ends of a session that count as a failure: it is run once more, then reported. */
        internal val failureKeywords get() = FAILED_REASONS

        /**
         * Looked up in this order through the store; each match is listed as a product document.
         */
        private val README_CANDIDATES = listOf(
            "README.md",
            "readme.md",
            "README",
            "docs/README.md",
            "PRD.md",
            "docs/PRD.md",
            "docs/product.md",
        )

        /**
         * Matches an HTTP verb as a whole word, then whitespace and a slash, as in "POST
         * /api/items".
         */
        private val API_CALL = Regex("\\b(GET|POST|PUT|PATCH|DELETE|HEAD)\\s+/")

        /**
         * Scan sessions are always read-only and write their step files under the scan folder's
         * "steps".
         */
        private suspend fun runScanSession(config: ScanConfig): Browser =
            Browser.open(
                config.origin,
                "/",
                config.folder.resolve("steps"),
                config.session,
                account = config.account,
                readOnly = true,
            )

        /**
         * Gives null when the use case cannot be turned into a request, without opening a browser.
         */
        private suspend fun replayUseCase(
            config: ScanConfig,
            useCase: UseCaseCoverage,
        ): ReplayOutcome? {
            val request = UseCaseCollector.toRequest(useCase, config.origin) ?: return null

            // Each use case gets its own replay folder; the browser may only write to the app when
            // the config allows creation.
            val replayDir = "use-cases/${ScreenExplorer.safeFileName(useCase.id)}/replay"
            val client = Browser.open(
                config.origin,
                "/",
                config.folder.resolve(replayDir),
                config.session,
                account = config.account,
                readOnly = !config.mayCreate,
            )
            try {
                val result = WebRunner.runSteps(client, request, "replay-${useCase.id}")
                // Pictures are re-pointed to the replay folder relative to the scan folder; a step
                // without one stays null.
                val shots = result.steps.map { step ->
                    step.picture?.substringAfterLast('/')?.let { "$replayDir/$it" }
                }
                // Steps that produced no result get no picture.
                val missing = (request.web.size - shots.size).coerceAtLeast(0)
                // Only the state "passed" counts as a pass.
                return ReplayOutcome(result.state == "passed", shots + List(missing) { null })
            } finally {
                withContext(NonCancellable) {
                    client.close()
                }
            }
        }

        private suspend fun openClient(config: ScanConfig): Browser = Browser.open(config)

        /**
         * Opens a client from the whole config and always closes it after the replay, even when
         * the replay throws.
         */
        private suspend fun replay(config: ScanConfig, coverage: UseCaseCoverage): ReplayOutcome {
            val client = openClient(config)
            try {
                return client.replay(coverage)
            } finally {
                close(client)
            }
        }

        /**
         * Close errors are caught in the Result instead of thrown, and the blocking close runs on
         * the IO dispatcher where it can be interrupted.
         */
        private suspend fun close(client: Browser): Result<Unit> =
            withContext(NonCancellable) {
                runCatching { runInterruptible(Dispatchers.IO) { client.close() } }
            }

        /**
         * Three digits with zero padding: 7 gives "screen-007.jpg", while 1000 gives
         * "screen-1000.jpg".
         */
        private fun screenshotDestination(position: Int): String = "screen-%03d.jpg".format(position)

        // A failed move is ignored; the target path is returned either way.
        private fun stageScreenshot(from: Path, to: Path): Path {
            // Moves only a real file to a different path; a missing source still yields the
            // target, which then may not exist.
            runCatching {
                if (from != to && Files.isRegularFile(from)) {
                    Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
                }
            }
            return to
        }
    }

    /**
     * Moves every screenshot into [screenshotDir] under a numbered name, counts screens and
     * found links, and writes both counts into the final [ScanEnded] event.
     */
    fun withScreenshots(events: Flow<ScanEvent>, screenshotDir: Path): Flow<ScanEvent> = flow {
        // The counters live in the flow block, so each collection starts again from zero.
        var screenCount = 0
        var linkCount = 0
        events.collect { value ->
            when (value) {
                is ScreenFound -> {
                    // Numbering starts at 0, and the counter only grows for screens.
                    val target = screenshotDir.resolve(screenshotDestination(screenCount++))
                    val screenshot = value.screen.screenshot
                    val staged = runInterruptible(Dispatchers.IO) { stageScreenshot(screenshot, target) }
                    emit(ScreenFound(value.screen.copy(screenshot = staged)))
                }
                is LinkFound -> {
                    linkCount++
                    emit(value)
                }
                is ScanEnded -> emit(value.copy(screens = screenCount, useCases = linkCount))
                else -> emit(value)
            }
        }
    }
}
