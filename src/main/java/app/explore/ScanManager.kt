package app.explore

import com.altatix.automator.scan.PersonCharter
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.ScannedScreen
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestGenerateRequest
import com.altatix.client.request.TestUseCaseConfirmRequest
import com.altatix.client.request.TestWebStep
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestGenerateResponse
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestScreenAction
import com.altatix.client.response.TestScreenCall
import com.altatix.client.response.TestScreenLinkResponse
import com.altatix.client.response.TestScreenResponse
import com.altatix.client.response.TestSetupResponse
import com.altatix.client.response.TestUseCaseCoverage
import com.altatix.client.response.TestUseCaseSighting
import com.altatix.notification.Work
import com.altatix.testpilot.TestAccess
import com.altatix.testpilot.explore.UseCasePlan
import com.altatix.testpilot.plan.PlanAnswer
import com.altatix.testpilot.plan.PlanBrief
import com.altatix.testpilot.plan.PlannedTest
import com.altatix.testpilot.scenario.ApiContract
import com.altatix.testpilot.scenario.AppPage
import com.altatix.testpilot.scenario.SourceExcerpt
import com.altatix.testpilot.usecase.FoundUseCase
import java.net.HttpURLConnection
import java.net.HttpURLConnection.HTTP_CONFLICT
import java.net.HttpURLConnection.HTTP_UNAVAILABLE
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Runs explore scans and keeps the latest scan state per project: starting, resuming and stopping
 * scans, confirming use cases, planning and generating tests from a finished scan, watching scan
 * updates, exporting scan output and shutting the manager down.
 *
 * Loads the app pages of a project and syncs finished scans with the use case
 * recorder, reporting the scan's use cases when asked to.
 */
@Suppress("LongParameterList", "detekt:TooManyFunctions")
class ScanManager(
    private val client: TestStore,
    /** Resolves the directory of a project's scan. */
    private val pathResolver: ExploreStore,
    /** Look up saved projects (for the scan plan). */
    private val projects: TestProjectService,
    /** Reads a project's test setup. */
    private val planner: TestSetupService,
    private val accountPoster: AccountPoster = AccountPoster.DEFAULT_POSTER,
    private val caseSource: ScenarioSource? = null,
    private val tracker: WorkTracker = WorkTracker.createDefault(),
    /** Needs a model for a plan. */
    private val scanProvider: ScanProvider = ScanProvider.defaults,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val depthLimit: Int = 40,
    private val accessCheck: suspend (TestAccess) -> Unit,
    /** Writes base cases for a project. */
    private val saveCases: suspend (String, List<TestCaseRequest>) -> List<String> = { _, _ -> emptyList() },
    private val cancelHandler: suspend (String) -> Unit = { },
    private val useCaseRecorder: () -> UseCaseRecorder = { UseCaseRecorder.DEFAULTS },
) : TestScanService {

    /**
     * The supervisor outlives every launch: a failing scan must not cancel
     * its siblings or the scope the caller's operations started from.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Keyed by project id and holding one scan per project. The whole map is replaced on each
     * change.
     */
    internal val scans = MutableStateFlow<Map<String, TestScanResponse>>(emptyMap())

    /** Active scan jobs by project id. */
    internal val activeJobs = ConcurrentHashMap<String, Job>()

    /** Built from [caseSource] when one is given. */
    private val assistant = caseSource?.let { FactsLoader(it) }

    /** Set when the app is closing; a scan stopped then is reported as interrupted. */
    @Volatile
    private var closed = false

    override suspend fun startScan(projectId: String, targetId: String?): TestScanResponse {
        val project = projects.getProject(projectId)
        ensureNoActiveJob(projectId)
        val setup = planner.getSetup(projectId)
        // An explicit target id must exist in the setup, or the call fails with 404; with no id, the
        // first "web" target is used, and there may be none.
        val target = targetId?.let {
            setup.targets.firstOrNull { candidate -> candidate.id == it }
                ?: throw TestRunException(404, "Set up has no target $it.")
        } ?: setup.targets.firstOrNull { t -> t.kind == "web" }
        if (target?.kind == "api") {
            throw TestRunException(
                409,
                "${target.name} is an API: explore it from the API page.",
            )
        }
        // The target's origin wins, then the setup's web address; with neither, there is nothing to
        // explore, so the call fails with 409.
        val origin = target?.origin
            ?: setup.web
            ?: throw TestRunException(409, "Say where the web app answers first, in Set up.")
        val id = UUID.randomUUID().toString()
        val starting = TestScanResponse(
            id = id,
            project = projectId,
            target = target?.id,
            origin = origin,
            state = "starting",
            startedAt = clock(),
            message = "Checking $origin",
        )
        // The setup passed on carries the resolved origin, and the target's runner when it has one.
        return publishScan(
            project,
            starting,
            setup.copy(web = origin, runner = target?.runner ?: setup.runner),
        )
    }

    override suspend fun resumeScan(projectId: String): TestScanResponse {
        val project = projects.getProject(projectId)
        ensureNoActiveJob(projectId)
        // Only a latest scan left "stopped" or "failed" can be resumed; any other state ends in the
        // 409 below.
        val stopped = loadScan(projectId)?.takeIf { it.state == "stopped" || it.state == "failed" }
        if (stopped != null) {
            // The resumed run gets a fresh id but keeps the old target and origin.
            val id = UUID.randomUUID().toString()
            val starting = TestScanResponse(
                id = id,
                project = projectId,
                target = stopped.target,
                origin = stopped.origin,
                state = "starting",
                startedAt = clock(),
                message = "Resuming the explore of ${stopped.origin}",
            )
            // The stopped scan's explore directory is passed so the new run can continue from it.
            return publishScan(
                project,
                starting,
                planner.getSetup(projectId),
                pathResolver.exploreDir(projectId, stopped.id),
            )
        }
        throw TestRunException(409, "There is no stopped explore to resume: explore the app.")
    }

    override suspend fun confirmUseCases(projectId: String, request: TestUseCaseConfirmRequest): TestScanResponse {
        val project = projects.getProject(projectId)
        // This check runs before the request is read, so a busy project gets 409 even when the
        // request is invalid.
        ensureNoActiveJob(projectId)
        // Blank titles are dropped. If none remain, the call fails with 400.
        val added = request.useCases.filter { it.title.isNotBlank() }
        if (added.isEmpty()) throw TestRunException(400, "Say which use cases to confirm.")
        val prior = loadScan(projectId)
        // Only a finished earlier scan qualifies. Its target and origin are reused, and its
        // explore directory becomes the start path.
        if (prior == null || prior.state != "done") {
            throw TestRunException(409, "Explore the app first: the use cases are confirmed from what an explore found.")
        }
        // A blank id falls back to the clock value plus the list index, so cases confirmed in one
        // call stay distinct even when the clock repeats, e.g. "person-5000-0" and
        // "person-5000-1".
        val charters = added.mapIndexed { index, person ->
            PersonCharter(
                id = person.id.ifBlank { "person-${clock()}-$index" },
                title = person.title.trim(),
                persona = person.persona?.trim()?.takeIf { it.isNotEmpty() },
                notes = person.notes?.trim()?.takeIf { it.isNotEmpty() },
                start = person.start?.trim()?.takeIf { it.isNotEmpty() },
            )
        }
        val scan = TestScanResponse(
            id = UUID.randomUUID().toString(),
            project = projectId,
            target = prior.target,
            origin = prior.origin,
            state = "starting",
            startedAt = clock(),
            message = "Confirming ${charters.size} use ${if (charters.size == 1) "case" else "cases"} in the app",
        )
        val setup = planner.getSetup(projectId)
        return publishScan(project, scan, setup, pathResolver.exploreDir(projectId, prior.id), charters)
    }

    override suspend fun startPlan(projectId: String): TestScanResponse {
        val project = projects.getProject(projectId)
        ensureNoActiveJob(projectId)
        val latest = loadScan(projectId)
            ?: throw TestRunException(409, "Explore the app first: a plan is made from what an explore found.")
        // A scan that exists but is not "done" is refused with the same 409 as no scan at all.
        if (latest.state != "done") {
            throw TestRunException(409, "Explore the app first: a plan is made from what an explore found.")
        }
        // The model check comes before the setup is read, so a missing model fails with 503
        // without that read.
        if (scanProvider.testPlanner == null) {
            throw TestRunException(503, "Planning tests needs a model: turn on AI in Settings.")
        }
        val setup = planner.getSetup(projectId)
        return launchScan(projectId, latest) { id, cb -> runPlan(project, id, setup, cb) }
    }

    override suspend fun applyUseCasePlan(
        projectId: String,
        plan: UseCasePlan,
    ): TestScanResponse {
        val project = projects.getProject(projectId)
        ensureNoActiveJob(projectId)
        if (plan.empty) throw TestRunException(
            HTTP_CONFLICT,
            "No use case is green-lit: tick at least one, or add your own.",
        )
        if (scanProvider.testPlanner == null) throw TestRunException(
            HTTP_UNAVAILABLE,
            "Planning tests needs a model: turn on AI in Settings.",
        )
        // Only a finished scan can carry a plan; a missing scan or one in any other state is a
        // conflict.
        val existing = loadScan(projectId)
            ?.takeIf { it.state == "done" }
            ?: throw TestRunException(HTTP_CONFLICT, "Explore the app first: its use cases come from an explore.")
        val setup = planner.getSetup(projectId)
        val covered = plan.walked.values.flatten()
        return launchScan(
            projectId,
            existing,
            PlanCoverageCollector(plan, covered, this, project, setup, projectId)::applyPlan,
        )
    }

    /**
     * Drives the Generate panel: turns a person's ask into proposed test cases,
     * using the project's setup and its latest finished scan.
     *
     * Draft a prospective batch of cases, shown in the Generate chat for the
     * person to keep or cut before anything saves.
     *
     * Only screens of the latest finished scan that answered below 400 reach
     * the drafter.
     */
    override suspend fun generateTests(
        projectId: String,
        request: TestGenerateRequest,
    ): TestGenerateResponse {
        val project = projects.getProject(projectId)
        // The model check comes before the message check, so with AI off even an empty ask gets
        // 503, not 400.
        val planEngine = scanProvider.testPlanner
            ?: throw TestRunException(
                503,
                "Generating tests needs a model: turn on AI in Settings.",
            )
        // Only the last message is checked. Earlier turns pass through unchecked.
        val note = request.messages.lastOrNull()
        if (note == null || note.role != "person" || note.text.isBlank()) {
            throw TestRunException(400, "Say what tests you want.")
        }

        val setup = planner.getSetup(projectId)
        // The web address is the base; the API address stands in when there
        // is none.
        val base = setup.web ?: setup.api
            ?: throw TestRunException(
                409, "Say where the app answers first, in Set up.",
            )
        // Only a finished scan counts; without one the planner plans with no
        // screens or links.
        val lastScan = loadScan(projectId)?.takeIf { it.state == "done" }
        val screens = lastScan?.screens.orEmpty()
            .filter { it.status < 400 }
        // Titles of the cases the project already has.
        val coded = runInterruptibleIo { client.listTestCases(projectId) }
            .map { it.definition.title }
        val opens = lastScan?.links.orEmpty()

        // The brief carries the conversation, the existing titles and the
        // group, if one is named.
        val brief = enrichPlan(buildPlan(project, base, screens, opens, setup), request.files)
            .copy(
                conversation = request.messages,
                existing = coded,
                focus = request.group?.ifBlank { null },
            )

        // Work is recorded only after all the checks above pass, so a rejected request leaves
        // nothing in the tracker.
        val handle = tracker.begin(Work("test-generate", "Tests generated", project.root))
        // CancellationException and InterruptedException are caught before Throwable so that a
        // stopped draft is marked cancelled rather than failed. Every path rethrows, so the caller
        // still sees the original exception.
        val answer = try {
            planEngine.transform(brief).also { handle.complete("${it.tests.size} tests proposed") }
        } catch (e: CancellationException) {
            handle.cancel()
            throw e
        } catch (e: InterruptedException) {
            handle.cancel()
            throw e
        } catch (e: Throwable) {
            handle.fail(ErrorMapper.map(e))
            throw e
        }

        // Each built case sees the brief's sources plus those the model returned.
        val sourced = brief.copy(sources = brief.sources + answer.sources)
        // A focus pinned on the brief overrides the one the model picked.
        val tests = answer.tests.map { test ->
            val focus = brief.focus
            buildRequest(if (focus != null) test.copy(group = focus) else test, setup, sourced)
        }
            .map { it.copy(useCase = request.useCase?.takeIf(String::isNotBlank)) }
        return TestGenerateResponse(
            reply = answer.reply.ifBlank {
                when (tests.size) {
                    0 -> "No tests came of that. Say which flow, screen or rule to test."
                    else -> "${tests.size} tests proposed."
                }
            },
            tests = tests,
            scanned = screens.size,
        )
    }

    override suspend fun stopScan(projectId: String) {
        activeJobs[projectId]?.cancel()
    }

    override suspend fun loadScan(projectId: String): TestScanResponse? = scans.value[projectId]
        ?: runInterruptibleIo { client.listScans(projectId).firstOrNull() }

    override suspend fun findScan(projectId: String, scanId: String): TestScanResponse {
        val current = scans.value[projectId]
            ?.takeIf { it.id == scanId }
        if (current != null) return current
        // A stored scan that belongs to another project is reported as not found.
        return runInterruptibleIo { client.getScan(scanId) }?.takeIf { it.project == projectId }
            ?: throw TestRunException(HttpURLConnection.HTTP_NOT_FOUND, "There is no kept explore $scanId.")
    }

    /**
     * The held scan comes first, and its stored copy with the same id is dropped so it is not
     * listed twice.
     */
    override suspend fun listScans(projectId: String): List<TestScanResponse> = scans.value[projectId].let { held ->
        listOfNotNull(held) + runInterruptibleIo { client.listScans(projectId) }.filterNot { it.id == held?.id }
    }

    override fun watchScan(projectId: String): Flow<TestScanResponse> {
        val watched = flow {
            // Storage is only consulted when nothing is held in memory for the project.
            val first = if (scans.value[projectId] == null) {
                runInterruptibleIo { client.listScans(projectId).firstOrNull() }
            } else {
                null
            }
            // The held scan wins over the stored one; with neither, nothing is emitted until a
            // scan is held.
            emitAll(scans.mapNotNull { it[projectId] ?: first })
        }.distinctUntilChanged()
        return watched
    }

    override suspend fun findScreenImage(projectId: String, scanId: String, index: Int): Path? = runInterruptibleIo {
        localScreenImagePath(scanId, projectId, index)
    }

    override suspend fun findUseCaseFile(projectId: String, scanId: String, file: String): Path? =
        runInterruptibleIo { useCaseDocPath(scanId, projectId, file) }

    override fun close() {
        closed = true
        // Jobs are copied out first so they can still be joined after the scope is cancelled.
        val running = activeJobs.values.toList()
        scope.cancel()
        // Blocks the calling thread until every cancelled job has finished.
        runBlocking {
            running.joinAll()
        }
    }

    private fun publishScan(
        project: TestProjectResponse,
        scan: TestScanResponse,
        setup: TestSetupResponse,
        startPath: Path? = null,
        preConfirmed: List<PersonCharter> = emptyList(),
    ): TestScanResponse {
        // The scan enters the shared state before its job launches, so readers can see it from the
        // start. The new job replaces any earlier entry for this project in activeJobs.
        scans.update { it + (project.id to scan) }
        activeJobs[project.id] = scope.launch {
            runScan(project, scan, setup, startPath, preConfirmed)
        }
        return scan
    }

    private suspend fun ensureNoActiveJob(projectId: String) {
        joinRunning(projectId)
        if (activeJobs[projectId]?.isActive == true) {
            throw TestRunException(409, "An explore or a plan of this project is already going on.")
        }
    }

    // Waits for a job that is still active although its scan has left the running states.
    private suspend fun joinRunning(projectId: String) {
        val job = activeJobs[projectId] ?: return
        // No join when nothing is held for the project, or while the scan is still starting,
        // scanning or planning.
        if (job.isActive && scans.value[projectId]?.let {
                it.state != "starting" && it.state != "scanning" && !it.planning
            } == true
        ) job.join()
    }

    private fun launchScan(
        projectId: String,
        scan: TestScanResponse,
        block: suspend (TestScanResponse, (((TestScanResponse) -> TestScanResponse) -> Unit)) -> Unit,
    ): TestScanResponse {
        // The plan starts from the finished scan with any earlier plan message cleared.
        val start = scan.copy(
            planning = true,
            planMessage = null,
        )
        // Published before the job starts, so the job's id check below already finds this scan
        // held.
        start.also { scans.update { map -> map + (projectId to it) } }
        // Replaces any earlier job reference for the project, so cancelling or joining reaches
        // only this job.
        // The runner clears the planning flag and this entry when the block ends.
        activeJobs[projectId] = scope.launch {
            PlanChangeRunner(block, start, this@ScanManager, projectId).runScope(this)
        }
        return start
    }

    /**
     * Runs one explore scan and always ends by applying a final status, persisting it, and freeing
     * the project's job slot.
     */
    private suspend fun runScan(
        project: TestProjectResponse,
        scan: TestScanResponse,
        setup: TestSetupResponse,
        scanDir: Path?,
        confirmedCharters: List<PersonCharter>,
    ) {
        val projectId = project.id
        // Final status applied when the run ends, whatever the outcome.
        var status: (TestScanResponse) -> TestScanResponse = { it }
        // Passed to ScanCollector, then read after collection; null is treated as no use cases.
        val coverage = Ref.ObjectRef<ScanCoverage?>()

        fun change(update: (TestScanResponse) -> TestScanResponse) {
            updateScan(projectId, scan, update)
        }

        try {
            val work = Work("test-scan", "Explore of ${scan.origin}", project.root)
            val handle = tracker.begin(work)
            try {
                val credentials = accountPoster.postCredentials(project.root, scan.origin, setup.runner)
                // Only access without an api counts as browser access.
                val browserAccess = planner.getAccess(projectId, scan.origin)?.takeIf { it.api == null }
                if (browserAccess != null) {
                    change { withAccountStatus(browserAccess, it) }
                    try {
                        accessCheck(browserAccess)
                    } catch (error: ApiRequestException) {
                        // A failed access check is reported as a 409 run error.
                        throw TestRunException(409, error.message ?: "")
                    }
                }
                change { withStartedStatus(credentials, it) }

                // Seeds: literal route paths of the known pages, normalized and de-duplicated.
                val pages: List<AppPage> = loadPages(project)
                val startPaths = pages
                    .mapNotNull { RouteMatcher.toStaticPath(it.path) }
                    .map { UrlNormalizer.normalize(it) }
                    .distinct()

                // The session dir is passed only if it exists on disk.
                val session = browserAccess?.session?.takeIf { Files.exists(it) }
                val config = ScanConfig(
                    scan.origin,
                    pathResolver.exploreDir(projectId, scan.id),
                    listOf("/"),
                    startPaths,
                    depthLimit,
                    session = session,
                    api = setup.api,
                    account = browserAccess?.account,
                    root = project.root,
                    resumeFrom = scanDir,
                    charters = confirmedCharters,
                )
                val flow = try {
                    scanProvider.scanFlow(project, config)
                } catch (error: IllegalArgumentException) {
                    // A config the provider rejects as an illegal argument is reported as 422.
                    throw TestRunException(422, error.message ?: "")
                }
                flow.collect(ScanCollector(coverage, this, projectId, scan, pages))

                change { markDone(it) }
                val current = scans.value.getValue(projectId)
                handle.complete("${current.screens.size} screens found")
            } catch (error: CancellationException) {
                handle.cancel()
                throw error
            } catch (error: InterruptedException) {
                handle.cancel()
                throw error
            } catch (error: Throwable) {
                handle.fail(ErrorMapper.map(error))
                throw error
            }

            // Skip follow-up work if a different scan replaced this one or it did not end as done.
            val done = scans.value[projectId]
                ?.takeIf { it.id == scan.id && it.state == "done" }
                ?: return
            val useCases = coverage.element?.useCases ?: emptyList()
            if (useCases.isNotEmpty()) {
                change { withUseCasesFound(useCases, it) }
            } else {
                // With no use cases found, the scan continues through runPlan.
                runPlan(project, done, setup, ::change)
            }
        } catch (error: CancellationException) {
            // Closing the app gives a resumable message instead of a plain stop.
            val message = if (closed) {
                "Interrupted: the app was closed. Resume it to carry on from where it was."
            } else {
                "Stopped"
            }
            status = { markStopped(message, it) }
        } catch (error: Exception) {
            status = { markFailed(error, it) }
        } finally {
            // Applies the final status even when the coroutine was cancelled.
            withContext(NonCancellable) {
                // Applied only while this scan id is still current, so a newer scan is never
                // overwritten. A persist failure is ignored, so the in-memory status is still
                // updated.
                scans.value[projectId]?.takeIf { it.id == scan.id }?.let(status)?.let { updated ->
                    runCatching { syncScan(updated, true) }
                    change { updated }
                }
            }
            // Removed last, after the final status is in place.
            activeJobs.remove(projectId)
        }
    }

    // Builds and records a test plan for a scan, reporting progress and failures through the scan state.
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    internal suspend fun runPlan(
        project: TestProjectResponse,
        scan: TestScanResponse,
        setup: TestSetupResponse,
        change: ((TestScanResponse) -> TestScanResponse) -> Unit,
        useCaseLines: List<String> = emptyList(),
        params: Map<String, String> = emptyMap(),
    ) {
        // With no testPlanner configured, the scan state is left untouched.
        val transformer = scanProvider.testPlanner ?: return
        // Screens that answered with a status below 400
        val screens = scan.screens.filter { it.status < 400 }
        // Planning needs at least one screen below 400 or one named page. Otherwise the scan is
        // noted as having no screens to plan from.
        if (screens.isEmpty() && useCaseLines.isEmpty()) { change { withNoScreens(it) }; return }
        change { markPlanning(it) }
        try {
            val work = Work(
                kind = "test-plan",
                title = "Test plan",
                workingDir = project.root,
            )
            val handle = tracker.begin(work)
            // Each outcome closes the tracker handle: cancellation and interruption cancel it, and
            // any other failure marks it failed. The cause is then rethrown so the outer handlers
            // update the scan.
            val count = try {
                // Titles of the existing test cases, leaving out intent-only definitions
                val existing = runInterruptibleIo { client.listTestCases(project.id) }
                    .filter { !TestCaseMapper.isIntentOnly(it.definition) }
                    .map { it.definition.title }
                val brief = buildPlan(project, scan.origin, screens, scan.links, setup)
                    .copy(existing = existing, useCases = useCaseLines)
                val answer = transformer.transform(brief)
                val planned = runInterruptibleIo { planTests(project, answer, setup, brief, params) }
                handle.complete("$planned tests planned from ${screens.size} screens")
                planned
            } catch (cause: CancellationException) { handle.cancel(); throw cause } catch (cause: InterruptedException) { handle.cancel(); throw cause } catch (cause: Throwable) { handle.fail(ErrorMapper.map(cause)); throw cause }
            // Stores the number of planned tests, not the screen count.
            change { withPlannedTests(count, it) }
        } catch (cause: CancellationException) {
            // Coroutine cancellation clears the planning flag and is rethrown, so cancellation
            // still reaches the caller.
            change { clearPlanning(it) }
            throw cause
        } catch (cause: Exception) {
            // Any other Exception, InterruptedException included, is recorded on the scan and not
            // rethrown. Errors that are not Exceptions propagate.
            change { withPlanError(cause, it) }
        }
    }

    /**
     * Builds case drafts from the use cases and writes the ones the
     * project does not have yet.
     */
    internal suspend fun savePlanFor(
        projectId: String,
        useCases: List<TestUseCaseCoverage>,
        scanOrigin: String,
        setup: TestSetupResponse,
    ) {
        val coverage = useCases.map { ScanCoverageMapper.toUseCaseCoverage(it) }
        val drafts = UseCaseCollector
            .buildRequests(coverage, product = setup.runner, origin = scanOrigin)
            .map { request ->
                val key = request.useCase
                // The written use case is the matched use case's non-empty key, falling back to
                // the request's id when there is no match or the key is empty; a request without a
                // use case stays null.
                val writtenKey = if (key != null) {
                    // Find the use case by its id.
                    val match = useCases.find { it.id == key }
                    // Pick its stable key when it has one.
                    match?.key?.takeIf { it.isNotEmpty() } ?: key
                } else {
                    null
                }
                request.copy(useCase = writtenKey)
            }
        if (drafts.isEmpty()) return
        // pull the cases already written
        val existing = runInterruptibleIo { client.listTestCases(projectId) }
            .map { it.definition.kind to it.definition.title }.toSet()
        // Only the cases that are absent can survive.
        val fresh = drafts.filter { it.kind to it.title !in existing }
        // Keep going when the base-case writes fail.
        runCatching { saveCases(projectId, fresh) }
    }

    /**
     * Context files are read through the unscoped function source, while implementation excerpts
     * use the source scoped to project.path.
     */
    private suspend fun buildPlan(
        project: TestProjectResponse,
        path: String,
        screens: List<TestScreenResponse>,
        flows: List<TestScreenLinkResponse>,
        setting: TestSetupResponse,
    ): PlanBrief {
        // Scope the source to this project's path.
        val scopedFunctions = caseSource?.scoped(project.path)
        // Endpoints from the scoped function source; any failure yields an empty list.
        val endpoints = runCatching { scopedFunctions?.fetchEndpoints().orEmpty() }.getOrDefault(emptyList())

        // Best-effort contract: a failed fetch yields null.
        val contract: ApiContract? = runCatching { planner.getApiContract(project.id) }.getOrNull()
        // With a contract, the result of its `with` replaces the raw endpoint list, so the API
        // hints, screen mapping and fallback fact targets below all use it; without one, the raw
        // list is used.
        val apiEndpoints = contract?.with(endpoints) ?: endpoints

        // API index keyed `METHOD path`. Only endpoints the contract could resolve
        // a value for are included.
        val apiHints: Map<String, String> = contract?.let { c ->
            apiEndpoints.mapNotNull { e ->
                c.of(e)?.let { p -> "${e.method.uppercase()} ${e.path}" to p }
            }.toMap()
        }.orEmpty()

        // Which files implement each screen.
        val implFiles = ScenarioSourceMapper.mapFileLines(screens, apiEndpoints)

        // Source excerpts of those implementation files, read through the scoped source.
        val excerpts: List<SourceExcerpt> = scopedFunctions?.let { fn ->
            ScenarioSourceMapper.buildExcerpts(implFiles) { file -> fn.fetchPage(file) }
        }.orEmpty()

        // Whole-file excerpts for every file listed in the setup's context; files
        // that cannot be read are skipped.
        val contextExcerpts = setting.context.mapNotNull { rel ->
            caseSource?.fetchPage(rel)?.let { body ->
                SourceExcerpt(rel, 1, body.lines().size, body)
            }
        }

        // Fact targets are the mapped implementation files; with none mapped, fall
        // back to up to 12 distinct endpoint files.
        val targets = implFiles.keys.ifEmpty {
            // distinct() runs before take(12), so repeated files don't use up slots; e.g. 30
            // endpoints spread over 5 files give 5 targets.
            apiEndpoints.map { it.file }.distinct().take(12)
        }
        // With no fact source, both the facts and the hashes are empty.
        val loadedFacts = assistant?.loadAll(targets).orEmpty()
        // Facts from all files go into one table; if a file comes back twice, the hash map keeps
        // the later entry.
        val facts = FactTable(loadedFacts.flatMap { it.facts })
        // Content hash per file.
        val factHashes = loadedFacts.associate { it.file to it.hash }

        // documentedBy is null when no contract was fetched.
        return PlanBrief(
            web = path,
            api = setting.api,
            screens = screens,
            links = flows,
            endpoints = apiEndpoints,
            code = excerpts,
            documents = contextExcerpts,
            facts = facts,
            sources = factHashes,
            documentedBy = contract?.source,
            operations = apiHints,
            root = project.root,
        )
    }

    /**
     * Adds the files attached to a plan: reads each file's contents into a
     * [SourceExcerpt] and adds the facts found in those files to the plan's
     * [FactTable].
     *
     * Never aborts the plan. A file that cannot be read, or that is beyond
     * the attachment cap, is listed in [PlanBrief.unread].
     */
    private suspend fun enrichPlan(plan: PlanBrief, files: List<String>): PlanBrief {
        // Path cleanup makes "@a.kt" and "a.kt" one path, so a file named twice is read once.
        val paths = files.map { it.trim().removePrefix("@") }
            .filter { it.isNotEmpty() }
            .distinct()
        if (paths.isEmpty()) return plan

        // Only the first 30 paths are fetched. For example, 32 paths give 30 fetches, and the last
        // 2 are listed as omitted. A fetch that throws becomes a failed result, so one bad file
        // never aborts the plan.
        val contents = paths.take(ATTACHED_FILE_CAP)
            .map { path ->
                path to runCatching { caseSource?.fetchPage(path) }
            }
        val excerpts = contents.mapNotNull { (path, result) ->
            result.getOrNull()?.let { SourceExcerpt(path, 1, it.lines().size, it) }
        }
        // A fetch that failed or returned null counts as unreadable. Without a caseSource, every
        // file within the cap is unreadable.
        val unreadable = contents
            .filter { (_, result) -> result.getOrNull() == null }
            .map { (path, _) -> "$path (not readable: not a file of this folder, or over the 400 KB a file may be)" }
        val omitted = paths.drop(ATTACHED_FILE_CAP).map {
            "$it (more than 30 files were attached at once; it is shown when attached with fewer)"
        }

        val facts = assistant?.loadAll(excerpts.map { it.file }).orEmpty()
        return plan.copy(
            facts = FactTable((plan.facts.facts + facts.flatMap { it.facts }).distinct()),
            sources = plan.sources + facts.associate { it.file to it.hash },
            attached = excerpts,
            unread = unreadable + omitted,
        )
    }

    /** Map a planner [PlannedTest] onto the app's [TestCaseRequest]. */
    private fun buildRequest(t: PlannedTest, setup: TestSetupResponse, brief: PlanBrief): TestCaseRequest {
        // Files named by the test's basis facts, then the codes of the screens it cites.
        val basisFiles = t.basis.mapNotNull { it.fact?.file }
        // A cited screen is matched by its path; its code is cut before the last ':' to get the key.
        val screenCodes = brief.screens
            .filter { t.screens.contains(it.path) }
            .mapNotNull { it.code?.substringBeforeLast(':') }
        val keys = (basisFiles + screenCodes).distinct()
        val sources = keys
            .mapNotNull { k -> brief.sources[k]?.let { k to it } }
            .toMap()
        return TestCaseRequest(
            title = t.title,
            kind = t.kind,
            origin = if (t.kind == "api") setup.api ?: setup.web ?: "" else setup.web ?: setup.api ?: "",
            runner = setup.runner,
            notes = t.notes.ifBlank { null },
            group = t.group,
            priority = t.priority,
            category = t.category,
            intents = t.steps,
            screens = t.screens,
            basis = t.basis,
            // Brief sources for each file or screen key the test relies on; keys without a source are left out.
            sources = sources,
        )
    }

    /**
     * Replace the project's test cases whose definition [TestCaseMapper] counts as intent-only
     * with [plans], leaving the other cases untouched. Each saved case takes its use case from
     * [sources], looked up by its trimmed, lowercased group.
     */
    private fun uploadPlans(
        projectId: String,
        plans: List<PlannedTest>,
        setup: TestSetupResponse,
        brief: PlanBrief,
        sources: Map<String, String>,
    ): Int {
        // Old intent-only cases are deleted before any save, so the cases saved below are never
        // picked up by this listing and removed.
        client.listTestCases(projectId)
            .filter { TestCaseMapper.isIntentOnly(it.definition) }
            .forEach { client.deleteTestCase(it.id) }
        // Each case gets base + its index as both timestamps, so times follow plan order and stay
        // distinct: with base 1000, three plans get 1000, 1001 and 1002.
        var seq = 0L
        val base = clock()
        plans.forEach { p ->
            val req = buildRequest(p, setup, brief)
                .copy(useCase = sources[p.group.trim().lowercase()])
            client.saveTestCase(
                TestCaseResponse(UUID.randomUUID().toString(), projectId, req, base + seq, base + seq),
            )
            seq++
        }
        // This counts the saved plans, not the deleted cases.
        return plans.size
    }

    /** Writes the planned tests, with the answer's sources added to the brief. */
    private fun planTests(
        project: TestProjectResponse,
        answer: PlanAnswer,
        setup: TestSetupResponse,
        brief: PlanBrief,
        extras: Map<String, String>,
    ): Int = uploadPlans(
        project.id,
        answer.tests,
        setup,
        brief.copy(sources = brief.sources + answer.sources),
        extras,
    )

    /**
     * Any failure while listing, or having no caseSource, gives an empty page list instead of an
     * error.
     */
    private suspend fun loadPages(project: TestProjectResponse): List<AppPage> = runCatching {
        caseSource?.scoped(project.path)?.listAppPages().orEmpty()
    }.getOrDefault(emptyList())

    private suspend fun syncScan(scan: TestScanResponse, sendDiff: Boolean) {
        // A failed key lookup counts as no known keys, so the old-screen cleanup still runs.
        val before = runCatching { useCaseRecorder().keptRunIds(scan.project) }.getOrDefault(emptySet())
        // Old screens are removed even when sendDiff is false; the deleted result is only used
        // when reporting.
        val deleted = runInterruptibleIo { pruneOldScans(scan, before) }
        if (!sendDiff) return
        val setup = useCaseRecorder()
        setup.recordRun(scan.project, scan.id, buildUseCases(scan), deleted)
    }

    /**
     * A scan without coverage yields no use cases. Every sighting is tagged "web" with the scan's
     * start time.
     */
    private fun buildUseCases(scan: TestScanResponse): List<FoundUseCase> =
        scan.coverage?.useCases.orEmpty().map { useCase ->
            FoundUseCase(
                // Use cases without a key fall back to their id
                key = useCase.key.ifEmpty { useCase.id },
                formerKeys = useCase.formerKeys,
                title = useCase.title,
                foundBy = useCase.foundBy,
                persona = useCase.persona,
                start = useCase.start,
                asked = useCase.asked,
                expected = useCase.expected,
                sighting = TestUseCaseSighting(
                    explore = scan.id,
                    kind = "web",
                    id = useCase.id,
                    at = scan.startedAt,
                    title = useCase.title,
                    state = useCase.state,
                    verdict = useCase.verdict,
                    covered = useCase.covered,
                ),
            )
        }

    /** Applies [transform] to the stored scan of [projectId] only while it is still [scan]. */
    internal fun updateScan(
        projectId: String,
        scan: TestScanResponse,
        transform: (TestScanResponse) -> TestScanResponse,
    ) {
        // The transform runs inside a compare-and-set retry loop, so it may run more than once and
        // must have no side effects. If the project's scan was removed or replaced by one with
        // another id, the map is left as it is. A late update for an old scan therefore never
        // overwrites the newer one.
        scans.update { current ->
            current[projectId]?.takeIf { it.id == scan.id }?.let { current + (projectId to transform(it)) }
                ?: current
        }
    }

    /** Sets the planning flag of [scan] while it is still held, and keeps the scan. */
    internal suspend fun updateBusy(scan: TestScanResponse, busy: Boolean) {
        updateScan(scan.project, scan) { it.copy(planning = busy) }
        scans.value[scan.project]?.takeIf { it.id == scan.id }?.let { syncScan(it, false) }
    }

    internal fun toScreenResponse(
        index: Int,
        screen: ScannedScreen,
        baseUrl: String,
        pages: List<AppPage>,
    ): TestScreenResponse {
        val actions = screen.actions.map { node ->
            TestScreenAction(
                node.role,
                node.name,
                node.url?.let { LinkResolver.resolve(baseUrl, screen.path, it) },
            )
        }
        val requests = screen.requests.map { TestScreenCall(it.method, it.path, it.status) }
        // Cite the source location of the page that serves this screen.
        val cited = RouteMatcher.findPage(screen.path, pages)
        // Null when no page serves this path.
        val document = cited?.let { page -> "${page.file}:${page.line}" }
        return TestScreenResponse(
            index = index,
            path = screen.path,
            title = screen.title,
            heading = screen.heading,
            actions = actions,
            requests = requests,
            depth = screen.depth,
            status = screen.status,
            code = document,
            reachedBy = screen.reachedBy.map {
                TestWebStep(
                    action = it.action,
                    role = it.role,
                    name = it.name,
                    value = it.value,
                    testId = it.testId,
                )
            },
        )
    }

    private fun withAccountStatus(access: TestAccess, scan: TestScanResponse): TestScanResponse =
        scan.copy(
            message = access.account?.let { "Signing in as ${it.userName}" } ?: "Checking the kept sign-in",
        )

    private fun withStartedStatus(label: String?, scan: TestScanResponse): TestScanResponse =
        scan.copy(
            state = "scanning",
            message = label?.let { "Started $it" },
        )

    private fun markDone(scan: TestScanResponse): TestScanResponse =
        scan.copy(state = "done", finishedAt = clock(), progress = null)

    private fun withUseCasesFound(useCases: List<*>, scan: TestScanResponse): TestScanResponse =
        scan.copy(
            planMessage = "${useCases.size} use cases found: review them on Use cases, then generate tests for the ones you want.",
        )

    private fun markStopped(message: String?, scan: TestScanResponse): TestScanResponse =
        scan.copy(state = "stopped", finishedAt = clock(), message = message, progress = null)

    private fun markFailed(error: Exception, scan: TestScanResponse): TestScanResponse =
        scan.copy(
            state = "failed",
            finishedAt = clock(),
            message = error.message?.lineSequence()?.firstOrNull() ?: "The explore failed.",
            progress = null,
        )

    /** Deletes the folders of the scans the store drops, keeping the ones in [keep]. */
    private fun pruneOldScans(scan: TestScanResponse, keep: Set<String>): List<String> =
        client.storeScan(scan, 10, keep).onEach { name ->
            pathResolver.exploreDir(scan.project, name).toFile().deleteRecursively()
        }

    private fun withNoScreens(scan: TestScanResponse): TestScanResponse =
        scan.copy(planMessage = "No screens were found to plan tests from.")

    private fun markPlanning(scan: TestScanResponse): TestScanResponse =
        scan.copy(planning = true, planMessage = null)

    private fun withPlannedTests(count: Int, scan: TestScanResponse): TestScanResponse =
        scan.copy(planning = false, plannedTests = count)

    private fun clearPlanning(scan: TestScanResponse): TestScanResponse =
        scan.copy(planning = false)

    private fun withPlanError(error: Exception, scan: TestScanResponse): TestScanResponse =
        scan.copy(
            planning = false,
            planMessage = error.message?.lineSequence()?.firstOrNull() ?: "Tests could not be planned.",
        )

    private fun localScreenImagePath(scanId: String, projectId: String, screenIndex: Int): Path? {
        // Both ids must match their patterns before they become path segments. Otherwise null is
        // returned without touching the disk.
        if (!uuidPattern.matches(scanId) || !ExploreStore.ID_PATTERN.matches(projectId)) {
            return null
        }
        // The index is zero-padded to three digits, so 7 becomes "screen-007.jpg" and 1234 becomes
        // "screen-1234.jpg". A missing file gives null.
        return pathResolver.exploreDir(projectId, scanId)
            .resolve("screen-%03d.jpg".format(screenIndex))
            .takeIf { Files.isRegularFile(it) }
    }

    /** Resolves a use-case doc inside the scan's use-cases folder, or null when it leaves it or is missing. */
    private fun useCaseDocPath(scanId: String, projectId: String, docPath: String): Path? {
        if (!uuidPattern.matches(scanId) || !ExploreStore.ID_PATTERN.matches(projectId)) {
            return null
        }
        // The "use-cases/" prefix is optional, so "use-cases/a.md" and "a.md" name the same file.
        val relative = docPath.removePrefix("use-cases/")
        // Leading slashes and backslashes are rejected, so the path cannot point at another root
        // or use a second separator.
        if (relative.isBlank() || relative.startsWith("/") || relative.contains('\\')) {
            return null
        }
        // Empty segments, as in "a//b" or a trailing slash, are rejected. So are "." and "..",
        // which means "../x" gives null.
        if (relative.split('/').any { it.isEmpty() || it == "." || it == ".." }) {
            return null
        }
        val root = pathResolver.exploreDir(projectId, scanId).resolve("use-cases").toAbsolutePath().normalize()
        // The normalized result must still lie under the use-cases root and be an existing regular
        // file. For example, "use-cases/flows/login.md" resolves to root/flows/login.md.
        return root.resolve(relative).normalize().takeIf { it.startsWith(root) && Files.isRegularFile(it) }
    }

    /**
     * Blocking storage calls run on the IO pool and are interrupted if the caller is cancelled.
     */
    private suspend fun <T> runInterruptibleIo(block: () -> T): T = runInterruptible(Dispatchers.IO, block)

    companion object {
        /** How many attached files one plan reads. */
        private const val ATTACHED_FILE_CAP = 30

        /**
         * Exactly 36 characters, each a lowercase hex digit or a hyphen. Uppercase is rejected.
         */
        private val uuidPattern = "[0-9a-f-]{36}".toRegex()
    }
}
