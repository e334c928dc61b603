/*
 * Runs stored test cases and drafts new ones, and keeps a live map of in-progress runs that
 * callers watch through a StateFlow. A run request loads a case and picks the browser runner or
 * the HTTP runner by the definition's kind. The HTTP runner goes through a sign-in path that
 * caches auth header pairs per project and retries once on an unexpected 401. The browser runner
 * holds one of four semaphore permits while a session or spec is driven. Runs, drafts and proofs
 * open a work handle first and always complete, cancel or fail it before returning or rethrowing.
 */
package app.explore

import com.altatix.automator.api.ApiCaseFinished
import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.automator.spec.SpecStatus
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestPlanEditRequest
import com.altatix.client.request.TestScenarioMessage
import com.altatix.client.request.TestScenarioRequest
import com.altatix.client.request.TestWebStep
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestDiagnosisResponse
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestProofResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestScenarioResponse
import com.altatix.client.response.TestStepLogResponse
import com.altatix.client.response.TestStepResultResponse
import com.altatix.notification.Work
import com.altatix.testpilot.ApiAccess
import com.altatix.testpilot.TestAccess
import com.altatix.testpilot.scenario.ApiContract
import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.ScenarioBrief
import com.altatix.testpilot.web.CodeBehind
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.jvm.internal.Ref
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Drives recorded test cases and their runs.
 *
 * The test service: runs test cases in a browser session and tracks the runs executing in this
 * process.
 */
class TestPilotService(
    private val caseStore: TestStore,
    private val signInConfig: SignInConfig = SignInConfig(),
    private val specRunner: SpecRunner = SpecRunner(),
    private val scenarioHub: ScenarioHub = ScenarioHub(),
    private val executor: WorkTracker = WorkTracker.createDefault(),
    private val dispatcher: ReplayRunner = ReplayRunner(),
    /** Time source in milliseconds. */
    private val clock: () -> Long = System::currentTimeMillis,
    private val maxRecentRuns: Int = 20,
) : TestCaseService {

    /** Runs cases and manages their runs; implemented per kind of case. */
    private interface CaseRunner {
        /** Runs one case and returns its run. */
        suspend fun runCase(testCase: TestCaseResponse): TestRunResponse

        /** The three replays of a proof, signed in as [source]. */
        suspend fun listRuns(testCase: TestCaseResponse, source: String?): List<TestRunResponse>

        /** Writes the steps of a planned case. */
        suspend fun writePlannedCase(testCase: TestCaseResponse)
    }

    /**
     * Caches auth header name and value pairs by project id. resolveWithCache fills it, and a
     * forced refresh removes the entry before fetching a new pair. Being concurrent lets runs of
     * different projects read and write it in parallel.
     */
    private val signInHeaders = ConcurrentHashMap<String, Pair<String, String>>()
    // Null when the scenario hub has no source; change detection is then off in every method.
    private val factReader = scenarioHub.source?.let { FactsLoader(it) }
    // Bounds in-flight case runs; extras queue.
    private val semaphore = Semaphore(4)

    // Runs that are in progress, keyed by test case id.
    /** Seeded from the API and updated in place as runs progress. */
    private val mutableRuns = MutableStateFlow<Map<String, TestRunResponse>>(emptyMap())
    /**
     * Exposes the mutable flow itself to code in this module. runStates below hands out only the
     * read-only view.
     */
    internal val runState get() = mutableRuns

    /**
     * An entry is removed when its run ends, so an absent id means no run of that case is
     * publishing here.
     */
    override fun runStates(): StateFlow<Map<String, TestRunResponse>> = mutableRuns

    /** Web cases: run (and written, when planned) in the browser. */
    private val webHandler = object : CaseRunner {
        // The record overload opens a work handle, may attach a diagnosis, and saves the run.
        override suspend fun runCase(testCase: TestCaseResponse): TestRunResponse = runTestCase(testCase)

        // Three replays run one after another with publish off, so they never show in the live map
        // and are not saved here; runProof saves them together. The recorded web steps in the
        // second half of each pair are dropped.
        override suspend fun listRuns(testCase: TestCaseResponse, source: String?): List<TestRunResponse> =
            List(3) { runTestCase(testCase, source, CodeBehind.NONE, false).first }

        // Writing a planned web case is the same as running it. The model writes the steps during
        // the run, and recordCodeBehindRun stores them if the intents are unchanged.
        override suspend fun writePlannedCase(testCase: TestCaseResponse) {
            runTestCase(testCase)
        }
    }

    /** API cases: run over HTTP, written by the model as requests. */
    private val apiHandler = object : CaseRunner {

        override suspend fun runCase(testCase: TestCaseResponse): TestRunResponse {
            val id = testCase.id
            // An intent-only case has no requests to send. The 409 tells the caller to write it
            // first with writePlannedTestCase.
            if (TestCaseMapper.isIntentOnly(testCase.definition)) {
                throw TestRunException(409, "This test is planned: write it first.")
            }

            validateCase(testCase.definition)

            // executeTestRun opens the work handle and sends the run through sign-in and the 401
            // retry.
            val run = executeTestRun(testCase.id, testCase.project, testCase.definition)

            // Attach the run to the stored case, if it still exists.
            val saved = execute {
                // The case may be deleted while the run is in flight. getTestCase then gives null,
                // the run is not saved and saved stays null.
                caseStore.getTestCase(id)?.also {
                    caseStore.saveTestRun(run, maxRecentRuns)
                }
            }

            // Only a passed run of a case that is still stored refreshes the recorded source
            // hashes, so the case stops reporting changed sources once it passes again.
            if (saved != null && run.state == "passed") {
                syncCaseSources(id)
            }

            return run
        }

        override suspend fun listRuns(testCase: TestCaseResponse, source: String?): List<TestRunResponse> =
            List(3) {
                // Each replay goes straight through the sign-in path. No work handle is opened per
                // replay, and nothing is saved here.
                runAndRetryOn401(testCase.id, testCase.project, testCase.definition)
            }

        override suspend fun writePlannedCase(testCase: TestCaseResponse) {
            val definition = testCase.definition
            // Example: title Checkout, no notes, screens [/cart] and intents [add item, pay] give
            // the lines "Title: Checkout", "Endpoint: /cart", "Steps:", "- add item" and "- pay".
            val prompt = buildString {
                appendLine("Write this planned test, step by step, as requests.")
                appendLine("Title: ${definition.title}")
                definition.notes?.let { notes ->
                    appendLine("Why: $notes")
                }
                if (definition.screens.isNotEmpty()) {
                    appendLine("Endpoint: ${definition.screens.joinToString()}")
                }
                appendLine("Steps:")
                for (intent in definition.intents) {
                    appendLine("- $intent")
                }
            }

            // saveScenario drafts the requests and validates them. It retries once with the
            // problems found and trial-runs a valid draft. The prompt goes in as the only person
            // message, with the case's origin and runner.
            val response = saveScenario(
                testCase.project,
                TestScenarioRequest(
                    definition.origin,
                    listOf(TestScenarioMessage("person", prompt)),
                    runner = definition.runner,
                ),
            )

            // A definition is used only when the list of problems is empty. Otherwise the first
            // problem becomes the 422 message, or the model's reply does when there is no
            // definition and no problem.
            val generated = response.definition?.takeIf { response.problems.isEmpty() }
                ?: throw TestRunException(422, response.problems.firstOrNull() ?: response.reply)

            // The operator's own wording wins over the generated one.
            val merged = generated.copy(
                title = definition.title,
                notes = definition.notes ?: generated.notes,
                group = definition.group,
                priority = definition.priority,
                category = definition.category,
                intents = definition.intents,
                screens = definition.screens,
                runner = definition.runner ?: generated.runner,
                basis = definition.basis,
                sources = definition.sources,
            )
            // Saving under the same id keeps createdAt and rejects a change of project. The merged
            // definition is validated again on the way in.
            saveTestCase(testCase.project, merged, testCase.id)

            // The trial run from saveScenario had no case id. It is tied to this case before it is
            // kept.
            response.run?.let { run ->
                execute {
                    caseStore.saveTestRun(run.copy(caseId = testCase.id), maxRecentRuns)
                }
            }

            // As with runCase, only a passed trial run syncs the source hashes.
            if (response.run?.state == "passed") {
                syncCaseSources(testCase.id)
            }
        }
    }

    override suspend fun listTestCases(projectId: String): List<TestCaseResponse> {
        // Validate the project exists.
        fetchProject(projectId)
        // This lists the cases with only their last run. Change flags are added below.
        val cases = execute { casesWithLastRun(projectId) }
        // Hashes are read once for the union of all cases' source keys, not once per case as
        // getTestCase does. Without a fact reader the map is empty, and findChangedSources reports
        // nothing anyway.
        val hashes = factReader?.hashesOf(cases.flatMap { it.definition.sources.keys }) ?: emptyMap()
        return cases.map { case ->
            case.copy(changedSources = findChangedSources(case.definition, hashes))
        }
    }

    override suspend fun getTestCase(id: String): TestCaseResponse {
        val case = execute { caseWithLastRun(id) }
        return case.copy(changedSources = getChangedSourceKeys(case.definition))
    }

    /**
     * Returns early with no reader or no sources, so hashesOf is never asked about an empty key
     * set.
     */
    private suspend fun getChangedSourceKeys(def: TestCaseRequest): List<String> {
        val reader = factReader ?: return emptyList()
        if (def.sources.isEmpty()) return emptyList()
        val hashes = reader.hashesOf(def.sources.keys)
        return findChangedSources(def, hashes)
    }

    /**
     * A key counts as changed when its current hash differs from the recorded one, which includes
     * a key the reader returns no hash for. Example: recorded {a: h1, b: h2} and current {a: h1,
     * b: h3} give [b]; the result is sorted.
     */
    private fun findChangedSources(def: TestCaseRequest, hashes: Map<String, String>): List<String> {
        // Without a fact reader nothing can be compared.
        if (factReader == null) return emptyList()
        return def.sources
            .filter { (key, recorded) -> hashes[key] != recorded }
            .keys
            .sorted()
    }

    /**
     * Rereads the stored case so the write lands on its latest version. The write is skipped when
     * nothing changed; otherwise the sources map is replaced by the current hashes and updatedAt
     * moves.
     */
    private suspend fun syncCaseSources(caseId: String) {
        val reader = factReader ?: return  // no fact reader: nothing to sync.
        val response = execute { requireCase(caseId) }
        if (getChangedSourceKeys(response.definition).isEmpty()) return
        val hashes = reader.hashesOf(response.definition.sources.keys)
        execute { saveSources(response, hashes) }
    }

    override suspend fun saveTestCase(
        projectId: String,
        request: TestCaseRequest,
        caseId: String?,
    ): TestCaseResponse {
        // Confirms the project exists.
        fetchProject(projectId)
        validateCase(request)
        // A null caseId creates a case under a new UUID. A given id must already exist (404) and
        // belong to the same project (409).
        return execute { storeCase(caseId, projectId, request) }
    }

    override suspend fun deleteTestCase(caseId: String) {
        execute {
            // removeCase checks that the case exists first, so an unknown id gives 404.
            removeCase(caseId)
        }
    }

    /** Replaces the saved scenario list, returning the stored result to render. */
    override suspend fun editPlan(id: String, request: TestPlanEditRequest): List<TestCaseResponse> {
        // The project is loaded only to confirm that it exists.
        fetchProject(id)
        // Every validation error is prefixed with its scenario's title, or "Test N" when the title is blank.
        val errors = request.saved.flatMapIndexed { index, item ->
            TestCaseMapper.validate(item.definition).map { error ->
                val title = item.definition.title.ifBlank { "Test ${index + 1}" }
                "\u201c$title\u201d: $error"
            }
        }
        // Errors from all items are joined with spaces into one 422, and nothing is written when
        // there is any error.
        if (errors.isNotEmpty()) {
            throw TestRunException(422, errors.joinToString(" "))
        }
        // applyPlanEdit checks every referenced id before it writes anything.
        execute { applyPlanEdit(request, id) }
        // Returns the project's full list with its change flags, not only the edited items.
        return listTestCases(id)
    }

    /** Cancels any in-flight run for the scenario. */
    override suspend fun cancelTestRun(id: String) {
        // The id is the same key that runSavedCase, proveTestCase and writePlannedTestCase pass to
        // dispatcher.run.
        dispatcher.cancel(id)
    }

    /** Runs the scenario through the dispatcher. */
    override suspend fun runSavedCase(id: String): TestRunResponse = dispatcher.run(id) {
        runTestCase(id)
    }

    /** Loads the scenario and dispatches the run to the handler matching its kind. */
    private suspend fun runTestCase(id: String): TestRunResponse {
        val response = execute { requireCase(id) }
        // Only the kind "web" goes to the browser runner. Every other kind, not just "api", goes
        // to the HTTP runner.
        return handlerForKind(response.definition.kind).runCase(response)
    }

    private fun handlerForKind(kind: String): CaseRunner = if (kind == "web") webHandler else apiHandler

    override suspend fun proveTestCase(id: String): TestCaseResponse {
        return dispatcher.run(id) {
            runProof(id)
            // The case is read again after the proof, so the caller sees the new proof and any
            // synced sources along with the last run.
            getTestCase(id)
        }
    }

    override suspend fun runTestCase(
        projectId: String,
        request: TestCaseRequest,
    ): TestRunResponse {
        fetchProject(projectId)
        validateCase(request)
        // Only the API engine runs a case that is not saved.
        if (request.kind != "api") {
            throw TestRunException(422, "Only an API test runs unsaved; save a ${request.kind} test first.")
        }
        // A null case id means the run is not tied to a case and is not saved.
        return executeTestRun(null, projectId, request)
    }

    /**
     * Runs the proof of a stored case, reports the outcome on a work handle and
     * syncs the case's sources once it is proven.
     */
    private suspend fun runProof(caseId: String) {
        val case = execute { requireCase(caseId) }
        val definition = case.definition
        // Intent-only cases are refused before the work handle opens, so no handle is left for
        // them.
        if (TestCaseMapper.isIntentOnly(definition)) {
            throw TestRunException(409, "This test is planned: write it first.")
        }
        validateCase(definition)
        val work = executor.begin(
            Work("test-run", "Proof of “${definition.title}”", fetchProjectRoot(case.project)),
        )
        val proof: TestProofResponse
        try {
            // The value returned by posting credentials for the case's origin and runner is handed
            // to listRuns as the source of each replay.
            val creds = scenarioHub.accountPoster.postCredentials(
                fetchProjectRoot(case.project),
                definition.origin,
                definition.runner,
            )
            val handler = handlerForKind(definition.kind)
            // Each replay is marked as a proof run before the summary is built.
            val runs = handler
                .listRuns(case, creds)
                .map { run -> run.copy(proof = true) }
            // Summarizes the three runs at the current time. Its proven flag decides the source
            // sync below.
            proof = ProofSummarizer.summarize(runs, clock())
            // The runs and the proof are written in one IO block. saveProof saves the runs first
            // and then rereads the case to attach the proof.
            execute { saveProof(runs, caseId, proof) }
            work.complete(ProofSummarizer.describe(proof))
        } catch (e: CancellationException) {
            work.cancel()
            throw e
        } catch (e: InterruptedException) {
            work.cancel()
            throw e
        } catch (e: Throwable) {
            work.fail(ErrorMapper.map(e))
            throw e
        }
        // This sits outside the try, so a failure while syncing no longer touches the work, which
        // is already complete.
        if (proof.proven) syncCaseSources(caseId)
    }

    override suspend fun saveScenario(
        projectId: String,
        request: TestScenarioRequest,
    ): TestScenarioResponse {
        val project = fetchProject(projectId)
        // Null when the hub has no source. Then no endpoints are found in code and no excerpts are
        // built.
        val reader = scenarioHub.source?.scoped(project.path)
        // Without a drafter the request is refused with 503 before any validation of the
        // conversation.
        val drafter = signInConfig.drafter
            ?: throw TestRunException(503, "Drafting a test from a scenario is not set up in this app.")

        val last = request.messages.lastOrNull()
        // The conversation must end with a non-blank person message. An empty list fails here too.
        if (last == null || last.role != ROLE_PERSON || last.text.isBlank()) {
            throw TestRunException(400, "Say what the test should do.")
        }
        // More than 40 messages is refused; exactly 40 passes.
        if (request.messages.size > MAX_MESSAGES) {
            throw TestRunException(400, "The conversation is too long; start a new test.")
        }
        // Only a failure of the parse matters. Its message becomes the 422 text, and the parsed
        // result is discarded.
        runCatching { OriginParser.parse(request.origin) }
            .onFailure { throw TestRunException(422, it.message.orEmpty()) }

        // Applied to every definition the model drafts.
        val apply: (TestCaseRequest) -> TestCaseRequest = { asApiCase(request, it) }

        // The work opens before the try, so every failure in drafting or the trial run closes the
        // handle.
        val work = Work("test-draft", "Test draft", project.root)
        val running = executor.begin(work)
        try {
            // The contract loader may return null. Then the summaries are empty and the brief has
            // no documentedBy.
            val contract = scenarioHub.contractLoader(projectId)
            // The endpoints the reader finds, merged into the contract when there is one.
            val inventory = (reader?.fetchEndpoints() ?: emptyList()).let { contract?.with(it) ?: it }
            // Only the person's messages form the ranking query, joined with single spaces.
            val queryText = request.messages.filter { it.role == ROLE_PERSON }
                .joinToString(" ") { messageText(it) }
            val shortlist = EndpointRanker.rank(inventory, queryText)
            // Excerpts are built only for the shortlist, reading each page through the scoped
            // reader.
            val excerpts = reader?.let { EndpointRanker.buildExcerpts(shortlist, it::fetchPage) }
                ?: emptyList()

            // Summaries of the shortlisted endpoints from the contract, when there is one.
            val summaries = if (contract != null) summarizeEndpoints(contract, shortlist) else emptyList()

            // The brief carries the ranked shortlist, trimmed, not the whole inventory.
            val brief = ScenarioBrief(
                origin = request.origin,
                messages = request.messages,
                endpoints = shortlist.take(BRIEF_ENDPOINT_LIMIT),
                excerpts = excerpts,
                current = request.current,
                documentedBy = contract?.source,
                documented = summaries,
            )

            // Draft once, retry once with the concerns that came back.
            var reply = drafter.transform(brief)
            // A reply without a definition leaves draft null and errors empty. The retry is then
            // skipped, and the response carries no definition.
            var draft = reply.definition?.let(apply)
            var errors = draft?.let(TestCaseMapper::validate).orEmpty()

            // There is only one retry. If the second reply has no definition the first draft is
            // kept, and either way it is validated again.
            if (draft != null && errors.isNotEmpty()) {
                reply = drafter.transform(brief.copy(current = draft, problems = errors))
                draft = reply.definition?.let(apply) ?: draft
                errors = TestCaseMapper.validate(draft)
            }

            // A draft without concerns is handed on; a failure there is reported as a concern.
            var run: TestRunResponse? = null
            // saved is non-null only for a definition with no problems, and only such a definition
            // gets a trial run.
            val saved: TestCaseRequest? = if (draft == null || errors.isNotEmpty()) {
                null
            } else {
                // Fill the runner only where the model left it unset, from the request.
                draft.copy(runner = draft.runner ?: request.runner)
            }
            if (saved != null) {
                try {
                    // The trial run has no case id. A TestRunException from it becomes the only
                    // problem, while any other exception fails the whole draft.
                    run = runAndRetryOn401(null, projectId, saved)
                } catch (error: TestRunException) {
                    errors = listOf(error.message)
                }
            }

            // definition is the runnable copy when there is one, else the draft that still has
            // problems, else null. endpointsConsidered reports the full inventory, not the trimmed
            // shortlist.
            return TestScenarioResponse(
                reply = reply.reply,
                definition = saved ?: draft,
                run = run,
                problems = errors,
                endpointsConsidered = inventory.size,
            ).also { running.complete(describeDraft(it)) }
        } catch (error: CancellationException) {
            running.cancel()
            throw error
        } catch (error: InterruptedException) {
            running.cancel()
            throw error
        } catch (error: Throwable) {
            running.fail(ErrorMapper.map(error))
            throw error
        }
    }

    /** Writes the case through the dispatcher, keyed by the case id. */
    override suspend fun writePlannedTestCase(caseId: String): TestCaseResponse =
        dispatcher.run(caseId) { writeTestCase(caseId) }

    /**
     * Writes an intent-only case's steps through its handler, then reads the updated case.
     */
    private suspend fun writeTestCase(caseId: String): TestCaseResponse {
        // The case is read on the IO dispatcher. An unknown id gives 404 before any writing
        // starts.
        val fetched = execute { requireCase(caseId) }
        // Only intent-only cases can be written. A case that already has steps gets 409.
        if (!TestCaseMapper.isIntentOnly(fetched.definition)) {
            throw TestRunException(409, "This test is already written.")
        }
        val handler = handlerForKind(fetched.definition.kind)
        handler.writePlannedCase(fetched)
        // Read again through getTestCase, so the result carries the newly written steps, the last
        // run and the change flags.
        return getTestCase(fetched.id)
    }

    /**
     * An unknown case gives 404. At most maxRecentRuns runs are returned.
     */
    override suspend fun listTestRuns(caseId: String): List<TestRunResponse> = execute { recentRuns(caseId) }

    /** Closes the dispatcher, then the case store. */
    override fun close() {
        // The dispatcher is closed before the store it writes to.
        dispatcher.close()
        caseStore.close()
    }

    /** Opens a job for the run, hands it to the runner, records the summary, closes it. */
    private suspend fun executeTestRun(
        caseId: String?,
        projectId: String,
        request: TestCaseRequest,
    ): TestRunResponse {
        val title = "Test \u201c${request.title}\u201d"

        val kind = "test-run"
        val projectRoot = fetchProjectRoot(projectId)
        val work = Work(kind, title, projectRoot)
        // Begun before the try, so the handle exists in every catch below.
        val progress: JobProgress = executor.begin(work)
        try {
            // API runs take no semaphore permit, so they are not limited by the four browser
            // permits.
            val response = runAndRetryOn401(caseId, projectId, request)
            // The summary is built from the finished run, whatever its state, including error runs
            // built for sign-in failures.
            progress.complete(TestCaseMapper.summarize(response))
            return response
        } catch (e: CancellationException) {
            progress.cancel()
            throw e
        } catch (e: InterruptedException) {
            progress.cancel()
            throw e
        } catch (e: Throwable) {
            progress.fail(ErrorMapper.map(e))
            throw e
        }
    }

    /**
     * Runs the case with the project's access. Access with an API goes through the login retry.
     * Otherwise a kept account without a session signs in before the run, and a run answered
     * with 401 signs the kept account in again and runs once more.
     */
    private suspend fun runAndRetryOn401(
        caseId: String?,
        projectId: String,
        request: TestCaseRequest,
    ): TestRunResponse {
        val accountPoster = scenarioHub.accountPoster
        val projectRoot = fetchProjectRoot(projectId)
        val origin = request.origin
        val runner = request.runner
        // The posted credentials' result is stamped on every run and error run below as its
        // source.
        val sessionKey = accountPoster.postCredentials(projectRoot, origin, runner)
        val access = scenarioHub.accessLoader(projectId, origin)
        val apis = access?.api
        // An access with an API always takes the token path and never falls through to the session
        // path below. A null access runs once with the default runner and returns at once.
        if (access != null && apis != null) {
            return runWithLoginRetry(caseId, projectId, request, sessionKey, access.origin, apis)
        }
        // A kept account without a session file signs in before the run; a failed sign-in ends
        // the run with its message.
        if (access != null && access.account != null && !execute { hasSession(access) }) {
            val signInError = signIn(access)
            if (signInError != null) return buildErrorRun(caseId, projectId, request, sessionKey, signInError)
        }
        // runTestCase uses the session-backed runner when the access's session file exists.
        val first = runTestCase(caseId, projectId, request, access).copy(source = sessionKey)
        if (access == null || !isUnauthorized(request, first)) {
            return first
        }
        // With no kept account there is nothing to sign in with, so the message is fixed.
        // Otherwise signIn returns null on success or its error text.
        val signInMessage = if (access.account == null) {
            "The app answered 401: it does not take the kept sign-in any more. Sign in again in Set up, or give a test account there so runs sign themselves in."
        } else {
            signIn(access)
        }
        if (signInMessage != null) {
            return buildErrorRun(caseId, projectId, request, sessionKey, signInMessage)
        }
        // The second run uses the fresh session. Another unexpected 401 ends in an error run
        // naming the account, so at most two runs happen.
        val retried = runTestCase(caseId, projectId, request, access).copy(source = sessionKey)
        if (isUnauthorized(request, retried)) {
            val account = access.account
            return buildErrorRun(
                caseId,
                projectId,
                request,
                sessionKey,
                "The app answered 401 though ${account?.displayName()} had just signed in: this API may sign in another way than the web app.",
            )
        }
        return retried
    }

    // Runs the case with a sign-in token and, on an unexpected 401, signs in again once and retries.
    private suspend fun runWithLoginRetry(
        caseId: String?,
        projectId: String,
        request: TestCaseRequest,
        runSource: String?,
        origin: String,
        access: ApiAccess
    ): TestRunResponse {
        // Uses the cached header when there is one. The cache key is the project id, so all cases
        // of a project share one token.
        val firstToken = try {
            resolveWithCache(this, projectId, origin, access, refresh = false)
        } catch (e: ApiRequestException) {
            // Failing to get a token yields an error run rather than an exception.
            return buildErrorRun(caseId, projectId, request, runSource, e.message.orEmpty())
        }

        // The access passed on is null, so the token header alone authorizes the run and no
        // session runner is used.
        val run = runWithHeader(caseId, projectId, request, runSource, firstToken)

        if (!isUnauthorized(request = request, run = run)) {
            return run
        }

        // Without a login endpoint no fresh token can be fetched, so the 401 is reported at once.
        if (access.login == null) {
            return buildErrorRun(
                caseId = caseId,
                projectId = projectId,
                request = request,
                runSource = runSource,
                message = "The API answered 401: it does not take the token in Set up any more (it " +
                        "may have expired). Give a new one there, sign in in the browser again, or " +
                        "sign in through its login endpoint so runs get their own."
            )
        }

        // A refresh drops the cached pair, logs in again and keeps the new token.
        val retrySignIn = try {
            resolveWithCache(this, projectId, origin, access, refresh = true)
        } catch (e: ApiRequestException) {
            return buildErrorRun(caseId, projectId, request, runSource, e.message.orEmpty())
        }

        // This run is the last attempt; a further unexpected 401 becomes the error run below.
        val retried = runWithHeader(caseId, projectId, request, runSource, retrySignIn)

        if (!isUnauthorized(request = request, run = retried)) {
            return retried
        }

        return buildErrorRun(
            caseId = caseId,
            projectId = projectId,
            request = request,
            runSource = runSource,
            message = "The API answered 401 with a token just got from POST " +
                    "${access.auth.loginPath}: it may take the token in another header than " +
                    "${access.auth.header}."
        )
    }

    private suspend fun runTestCase(
        caseId: String?,
        projectId: String,
        request: TestCaseRequest,
        access: TestAccess?
    ): TestRunResponse {
        // Use the saved session when its file is there, else the configured runner.
        val sessionPath = access?.session?.takeIf { execute { it.isRegularFile() } }
        val runner = sessionPath?.let { signInConfig.sessionFactory(it) } ?: signInConfig.caseRunner

        // Each run gets a new random token, tagged, under the input name run.
        val inputs = mapOf("run" to RunTag.tagFor(SampleData.randomToken()))

        // Only the finished event of the stream is read. first() suspends until it comes and
        // throws if the stream ends without one.
        val result = try {
            runner.streamCase(
                test = TestCaseMapper.toApiCase(request),
                baseUrl = request.origin,
                execution = inputs
            ).filterIsInstance<ApiCaseFinished>().first().result
        } catch (e: IllegalArgumentException) {
            throw TestRunException(
                code = 422,
                message = e.message.orEmpty()
            )
        }

        // Every run gets a fresh id, so repeated runs of one case never share a run id.
        val runId = UUID.randomUUID().toString()
        return TestCaseMapper.buildRunResponse(
            runId = runId,
            caseId = caseId,
            project = projectId,
            case = request,
            result = result
        )
    }

    // True when the last step failed with a 401 that the test did not expect.
    private fun isUnauthorized(request: TestCaseRequest, run: TestRunResponse): Boolean {
        // Only the last step is checked. Example: if step 2 failed with 401 and the request's step
        // 2 expects 401, this returns false. With no expectation, or no request step at that
        // index, it returns true.
        val failed = run.steps.lastOrNull() ?: return false
        if (failed.passed) return false
        if (failed.status != 401) return false

        return request.steps.getOrNull(failed.index)?.expect?.status != 401
    }

    /**
     * Returns null on success or a message to show. API errors keep their own message; other
     * exceptions give the first line of their message, or the class name.
     */
    private suspend fun signIn(access: TestAccess): String? {
        try {
            signInConfig.runner(access)
        } catch (e: ApiRequestException) {
            return e.message.orEmpty()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val detail = e.message?.lineSequence()?.firstOrNull() ?: e::class.simpleName
            return "Could not sign in at ${access.origin}: $detail"
        }
        return null
    }

    /**
     * Builds a run in state error with one failed step named Sign in at index 0, started and ended
     * at the same instant. stepCount still reports the request's own step count.
     */
    private fun buildErrorRun(
        caseId: String?,
        projectId: String,
        request: TestCaseRequest,
        runSource: String?,
        message: String
    ): TestRunResponse {
        val now = clock()
        val run = TestRunResponse(
            UUID.randomUUID().toString(),
            caseId,
            projectId,
            request.title,
            request.origin,
            "error",
            now,
            now,
            "",
            listOf(
                TestStepResultResponse(
                    index = 0,
                    name = "Sign in",
                    url = request.origin,
                    passed = false,
                    error = message
                )
            ),
            request.steps.size,
            runSource
        )
        return run
    }

    // --- execution ---

    private suspend fun runTestCase(
        record: TestCaseResponse,
    ): TestRunResponse {
        val def = record.definition
        validateCase(def)
        val intentOnly = TestCaseMapper.isIntentOnly(def)
        // An intent-only web case needs the model-backed writer. This is checked before any work
        // handle opens.
        if (intentOnly && specRunner.webWriter == null) {
            throw TestRunException(503, "Writing web tests needs a model: turn on AI in Settings.")
        }

        val handle = executor.begin(
            Work(
                "test-run",
                "Test “${def.title}”",
                fetchProjectRoot(record.project)
            )
        )
        try {
            val cfg = scenarioHub.accountPoster

            // Credentials are posted for the case's origin and runner. The result becomes the
            // run's source.
            val creds =
                cfg.postCredentials(fetchProjectRoot(record.project), def.origin, def.runner)
            // Only intent-only cases get generated code-behind.
            val codeBehind = if (intentOnly) buildCodeBehind(def) else CodeBehind.NONE
            // publish is true, so this run shows in the live map while it runs.
            val (outcome, runs) = runTestCase(record, creds, codeBehind, true)
            // Only a written case that failed gets a diagnosis. Example: an intent-only run, or a
            // run whose state is error, skips it.
            val result = if (intentOnly || outcome.state != "failed") {
                outcome
            } else {
                val diagnosis = diagnoseFailure(def, outcome)
                outcome.copy(diagnosis = diagnosis)
            }

            // recordCodeBehindRun saves the run even when it does not keep the written steps.
            execute {
                recordCodeBehindRun(record, runs, def, codeBehind, result)
            }
            handle.complete(TestCaseMapper.summarize(result))
            return result
        } catch (ce: CancellationException) {
            handle.cancel()
            throw ce
        } catch (e: InterruptedException) {
            handle.cancel()
            throw e
        } catch (t: Throwable) {
            handle.fail(ErrorMapper.map(t))
            throw t
        }
    }

    /**
     * Runs a test case while holding a permit of the concurrency semaphore. Returns the run and the
     * web steps it recorded (null when the run recorded none).
     */
    private suspend fun runTestCase(
        testCase: TestCaseResponse, source: String?, codeBehind: CodeBehind, publish: Boolean
    ): Pair<TestRunResponse, List<TestWebStep>?> = semaphore.withPermit {
        // The permit covers the whole body, spec runs included, so at most four browser or spec
        // runs progress at once across the service.
        val definition = testCase.definition
        // A case that carries a plan spec is run from that spec.
        definition.spec?.let { spec ->
            return runSpec(testCase, spec, source, publish) to null
        }
        // Decides below whether the model writes the steps as it goes or the stored web steps are
        // replayed.
        val intentOnly = TestCaseMapper.isIntentOnly(definition)
        val runId = UUID.randomUUID().toString()
        // Without a session directory each run gets its own temp directory. runArtifact cannot
        // find those files, since it looks only under the session directory.
        val out = specRunner.sessionDir ?: Files.createTempDirectory("testpilot")
        // Artifacts of the run go under runs/<runId>, the layout runArtifact resolves.
        val runOut = out.resolve("runs").resolve(runId)
        // Uses the first screen that is a path, else the root. Example: screens [Login, /cart]
        // start at /cart.
        val startPath = definition.screens.firstOrNull { it.startsWith("/") } ?: "/"

        val startedAt = clock()
        // Open the browser session. A failure to open ends the run as an error instead of
        // failing the request.
        val session = try {
            // The session runner also gets the project's access for the origin, which it can use
            // to sign in.
            val sessionRunner = specRunner.sessionRunner
            sessionRunner(definition.origin, startPath, runOut, scenarioHub.accessLoader(testCase.project, definition.origin))
        } catch (e: IllegalArgumentException) {
            // A bad argument becomes a 422 request error instead of an error run.
            throw ApiRequestException(422, e.message ?: "")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // First non-blank line of the message, else the exception's class name.
            val cause = if (e is SignInException) e.message else
                e.message?.lineSequence()?.firstOrNull { it.isNotBlank() }?.removePrefix("Error: ")?.take(300)
                    ?: e::class.simpleName
            // An error run is returned for a failed open. Example: the message "Error: could not
            // connect" becomes "could not connect", cut to 300 characters. stepCount is the larger
            // of the intent and web step counts.
            return TestRunResponse(
                id = runId, caseId = testCase.id, project = testCase.project, title = definition.title, origin = definition.origin,
                state = "error", startedAt = startedAt, endedAt = clock(), trace = "",
                steps = listOf(
                    TestStepResultResponse(
                        index = 0, name = if (e is SignInException) "Sign in" else "Open $startPath in Chrome",
                        action = "navigate", url = definition.origin + startPath,
                        passed = false, error = if (e is SignInException) cause else "Could not open the app: $cause",
                    ),
                ),
                stepCount = definition.intents.size.coerceAtLeast(definition.web.size), source = source,
            ) to null
        }
        // Publish the run as in flight before driving the session.
        val live = TestRunResponse(
            id = runId, caseId = testCase.id, project = testCase.project, title = definition.title, origin = definition.origin,
            state = "running", startedAt = startedAt, endedAt = startedAt, trace = "",
            steps = emptyList(), stepCount = definition.intents.size.coerceAtLeast(definition.web.size), source = source,
        )
        // The run is published as running with no steps before the session is driven.
        if (publish) mutableRuns.update { it + (testCase.id to live) }

        // Each progress callback replaces the live entry with the same running run, carrying the
        // step results so far.
        val publishInProgress = { results: List<TestStepResultResponse> ->
            if (publish) mutableRuns.update { it + (testCase.id to live.copy(steps = results)) }
        }

        val result = try {
            // use closes the browser session whether the run ends normally or throws.
            session.use { session ->
                if (intentOnly) {
                    WebRunner.run(
                        browser = session, request = definition, transformer = specRunner.webWriter!!,
                        runId = runId, excerpts = codeBehind.excerpts,
                        onProgress = publishInProgress,
                        facts = codeBehind.facts,
                    )
                } else {
                    WebRunner.runSteps(session, definition, runId = runId, onProgress = publishInProgress)
                }
            }
        } finally {
            // The entry is removed in finally, so a failed or cancelled run never stays listed as
            // running.
            if (publish) mutableRuns.update { it - testCase.id }
        }

        val (status, results, webSteps) = result

        // An intent-only run counts the steps it actually produced; a written case counts its
        // stored web steps.
        val run = TestRunResponse(
            id = runId, caseId = testCase.id, project = testCase.project, title = definition.title, origin = definition.origin,
            state = status, startedAt = startedAt, endedAt = clock(), trace = "",
            steps = results, stepCount = if (intentOnly) results.size else definition.web.size, source = source,
        )
        run to webSteps
    }

    /**
     * Runs one test case and returns its record, publishing it as a running
     * entry while in progress. A case backed by Playwright code only runs
     * when a specRunner is set up; otherwise it reports an error step instead
     * of failing.
     */
    private suspend fun runSpec(
        testCase: TestCaseResponse,
        code: String,
        fileName: String?,
        publish: Boolean,
    ): TestRunResponse {
        // fileName is passed through unchanged as the run's source.
        val definition = testCase.definition
        val runId = UUID.randomUUID().toString()
        val startedAt = clock()
        // The step count comes from the step titles found in the code, not from the definition.
        val expectedSteps = SpecLinter.stepTitles(code).size
        // Every response shares the run id, start time and step count. endedAt is read from the
        // clock each time respond is called.
        val respond: (String, List<TestStepResultResponse>) -> TestRunResponse = { status, steps ->
            newRunResponse(runId, testCase, definition, startedAt, status, steps, expectedSteps, fileName)
        }

        // With no event source the run returns a single error step at once, and nothing is
        // published.
        val live = specRunner.eventSource
            ?: return respond(
                STATUS_ERROR,
                listOf(
                    TestStepResultResponse(
                        index = 0,
                        name = "Run the test",
                        action = "spec",
                        url = definition.origin,
                        passed = false,
                        error = "Tests kept as code cannot run here: Playwright's runner is not set up.",
                    ),
                ),
            )

        val project = testCase.project
        val origin = definition.origin
        // Only the access's session file is used, and only when it exists on disk.
        val runAccess = scenarioHub.accessLoader(project, origin)
        val steps = mutableListOf<TestStepResultResponse>()
        var firstFailure: String? = null
        // Starts as error, so a flow that ends without its end event reports an error.
        var outcome = STATUS_ERROR

        // Published as running with no steps before any event arrives.
        if (publish) {
            mutableRuns.update { it + (testCase.id to respond("running", emptyList())) }
        }
        try {
            val sessionFile = runAccess?.session
            val specRunInput =
                SpecRun(
                    code = code,
                    origin = origin,
                    sessionFile = if (sessionFile != null && Files.exists(sessionFile)) sessionFile else null,
                )
            // Starts the spec run and gets its events as a flow.
            val events: Flow<SpecEvent> = live(specRunInput)
            // The collector reports the first failure and the final status through these holders.
            // status starts as the current outcome, which is error.
            val failure = Ref.ObjectRef<String?>()
            val status = Ref.ObjectRef<String?>().apply { element = outcome }
            // The collector gets the step list to append to, the publish flag and respond, along
            // with this service.
            events.collect(SpecEventCollector(steps, definition, publish, this, failure, status, testCase, respond))
            firstFailure = failure.element
            // A status left null after collecting falls back to error.
            outcome = status.element ?: STATUS_ERROR
        } catch (throwable: Throwable) {
            // On any failure, cancellation included, the live entry is removed before rethrowing.
            if (publish) mutableRuns.update { it - testCase.id }
            throw throwable
        }
        if (publish) mutableRuns.update { it - testCase.id }

        // A run that did not pass with no failed step gets a failed step appended, so the result
        // shows why. Example: error with three passed steps adds step 3 with the first failure or
        // a default text; no steps at all adds step 0.
        if (outcome != STATUS_PASSED && steps.all { it.passed }) {
            steps.add(
                TestStepResultResponse(
                    index = steps.size,
                    name = "Run the test",
                    action = "spec",
                    url = origin,
                    passed = false,
                    error = firstFailure ?: "The test did not pass.",
                ),
            )
        }
        return respond(outcome, steps.toList())
    }

    /**
     * Reads the fact file of the first failed step and diagnoses the failure.
     * Only runs with a failed step whose web step names a fact file get one,
     * and only when a fact reader is set up.
     */
    private suspend fun diagnoseFailure(
        request: TestCaseRequest,
        response: TestRunResponse,
    ): TestDiagnosisResponse? {
        // Returns null with no reader, no failed step, no web step at that index, or no fact
        // reference.
        val reader = factReader ?: return null
        val index = response.steps.indexOfFirst { !it.passed }
        if (index < 0) return null
        // The index of the first failed result is used to pick the web step with the same index.
        val step = request.web.getOrNull(index) ?: return null
        val factRef = step.fact ?: return null
        // The fact file may be missing. diagnose then gets null facts.
        val factFile = reader.loadFacts(factRef.file)
        return TestDiagnoser.diagnose(index, step, factFile?.facts)
    }

    // Builds code-behind for the case's screens: up to four excerpts for their pages and, when a reader is set,
    // what it loads for those files and the files of the case's basis.
    private suspend fun buildCodeBehind(request: TestCaseRequest): CodeBehind {
        val source = scenarioHub.source ?: return CodeBehind.NONE
        // Listing pages is best-effort: any failure leaves no pages and so no excerpts.
        val routePages = try {
            source.listAppPages()
        } catch (_: Throwable) {
            emptyList()
        }
        // Only screens that are paths are matched to a page; unmatched ones are dropped.
        val pages =
            request.screens.filter { it.startsWith("/") }.mapNotNull { RouteMatcher.findPage(it, routePages)
        }
        // associate keeps the last page per file, so each file maps to one line.
        val entries = pages.associate { it.file to listOf(it.line) }
        // One ApiEndpoint per file, holding the file and its line with the other fields blank, so
        // that buildExcerpts can fetch the page around that line.
        val endpoints = entries.keys.map { file -> ApiEndpoint("", "", file, entries.getValue(file).first(), "") }
        // At most four excerpts are kept, in page order.
        val excerpts = EndpointRanker.buildExcerpts(endpoints, source::fetchPage).take(4)
        val facts = factReader ?: return CodeBehind(excerpts, emptyList())
        // Adds the fact files named by the basis. Adding to a set drops duplicates.
        val files = entries.keys + request.basis.mapNotNull { it.fact?.file }
        val factFiles = facts.loadAll(files)
        return CodeBehind(excerpts, factFiles)
    }

    /**
     * Returns 404 when the ids are malformed or no such file exists.
     */
    override suspend fun findRunPicture(runId: String, fileName: String): Path = execute {
        runArtifact(runId, fileName) ?: throw TestRunException(404, "There is no picture $fileName of run $runId.")
    }

    /**
     * Runs blocking store and file work on the IO dispatcher. runInterruptible interrupts the
     * thread when the coroutine is cancelled.
     */
    private suspend fun <T> execute(block: () -> T): T = runInterruptible(Dispatchers.IO) { block() }

    private fun summarizeEndpoints(contract: ApiContract, endpoints: List<ApiEndpoint>): List<String> {
        // Documented rows are kept until they pass 30,000 characters in all; the rest are only named.
        val entries = endpoints.mapNotNull { ep -> contract.of(ep)?.let { "${ep.method.uppercase()} ${ep.path}" to it } }
        var budget = 30_000
        // takeWhile stops at the first row that overflows, even if later rows would fit. Example:
        // rows of 20,000, 9,000 and 5,000 characters leave 10,000, then 1,000, then -4,000, so the
        // third is only named.
        val fitted = entries.takeWhile { (row, doc) ->
            budget -= row.length + doc.length
            budget >= 0
        }
        val omitted = entries.drop(fitted.size)
        // The note is added only when some documented rows were left out.
        return fitted.map { (row, doc) -> "$row: $doc" } + listOfNotNull(omitted
            .takeIf { it.isNotEmpty() }
            ?.let { "(${it.size} more documented, less like the scenario, not shown here: ${it.joinToString { pair -> pair.first }})" })
    }

    private fun describeDraft(draft: TestScenarioResponse): String {
        // Without a run there was no trial run. The first problem is shown if there is one, else
        // the model's reply.
        val run = draft.run ?: return if (draft.problems.isNotEmpty()) "The draft cannot run yet: ${draft.problems.first()}" else draft.reply
        return "Drafted “${draft.definition?.title}”. ${TestCaseMapper.summarize(run)}"
    }

    // Turns away a request with structural problems before it reaches the engine.
    private fun validateCase(request: TestCaseRequest) {
        // All problems are joined with spaces into one 422 message.
        val problems = TestCaseMapper.validate(request)
        if (problems.isNotEmpty()) throw TestRunException(422, problems.joinToString(" "))
    }

    /**
     * Used on the IO dispatcher by every path that needs a stored case; unknown ids give 404.
     */
    private fun requireCase(id: String): TestCaseResponse =
        caseStore.getTestCase(id) ?: throw TestRunException(404, "There is no test case $id.")

    private suspend fun fetchProject(projectId: String): TestProjectResponse = scenarioHub.projectLoader(projectId)

    /**
     * Loads the whole project only to read its root.
     */
    private suspend fun fetchProjectRoot(projectId: String): String = scenarioHub.projectLoader(projectId).root

    private suspend fun runWithHeader(
        caseId: String?,
        project: String,
        request: TestCaseRequest,
        user: String?,
        header: Pair<String, String>
    ): TestRunResponse {
        // The header is added to the request's headers, and the run's source is set to user.
        val run = runTestCase(caseId, project, request.copy(headers = request.headers + header), null)
        return run.copy(source = user)
    }

    /**
     * Makes one runs query per case to fetch its last run.
     */
    private fun casesWithLastRun(project: String): List<TestCaseResponse> =
        caseStore.listTestCases(project).map { case ->
            case.copy(lastRun = caseStore.listTestRuns(case.id, 1).firstOrNull())
        }

    private fun caseWithLastRun(caseId: String): TestCaseResponse =
        requireCase(caseId).copy(lastRun = caseStore.listTestRuns(caseId, 1).firstOrNull())

    private fun saveSources(case: TestCaseResponse, sources: Map<String, String>) {
        // Replaces the whole sources map and moves updatedAt. Everything else in the case is kept.
        caseStore.saveTestCase(
            case.copy(
                definition = case.definition.copy(sources = sources),
                updatedAt = clock()
            )
        )
    }

    private fun storeCase(caseId: String?, project: String, request: TestCaseRequest): TestCaseResponse {
        val existing = caseId?.let { requireCase(it) }
        if (existing != null && existing.project != project) {
            throw TestRunException(409, "A case cannot move to another project.")
        }
        val now = clock()
        // An existing case keeps its id and createdAt; a new one gets a fresh UUID and now for
        // both.
        val saved = TestCaseResponse(
            existing?.id ?: UUID.randomUUID().toString(),
            project,
            request,
            existing?.createdAt ?: now,
            now
        )
        caseStore.saveTestCase(saved)
        // The last run is read back so an edited case keeps showing its latest result.
        return saved.copy(lastRun = caseStore.listTestRuns(saved.id, 1).firstOrNull())
    }

    private fun removeCase(caseId: String) {
        requireCase(caseId)
        caseStore.deleteTestCase(caseId)
    }

    private fun applyPlanEdit(planEdit: TestPlanEditRequest, project: String) {
        // Ids from the saved and removed lists are deduplicated and each is looked up once.
        val existingCases = planEdit.saved.mapNotNull { it.id }
            .plus(planEdit.removed)
            .distinct()
            .associateWith { caseId -> caseStore.getTestCase(caseId) }
        // Every id is checked before any write, so a missing or foreign id leaves the store
        // unchanged.
        for ((caseId, existing) in existingCases) {
            if (existing == null) {
                throw TestRunException(404, "There is no test case $caseId.")
            }
            if (existing.project != project) {
                throw TestRunException(409, "A test cannot move to another project.")
            }
        }
        val now = clock()
        planEdit.saved.forEachIndexed { index, replacement ->
            val existing = replacement.id?.let(existingCases::getValue)
            // New cases never count as changed. For stored cases, the intents are compared as
            // whole lists, order included.
            val intentChanged = existing != null &&
                existing.definition.intents != replacement.definition.intents
            // Changed intents drop the generated output and the proof of the saved case.
            val definition = replacement.definition
                .copy(basis = TestCaseMapper.resolveBasis(existing?.definition, replacement.definition))
                .let { if (intentChanged) it.copy(steps = emptyList(), web = emptyList()) else it }
            // now + index gives each saved case a distinct timestamp in list order. Example: three
            // new cases at now = 1000 get 1000, 1001 and 1002.
            val saved = TestCaseResponse(
                existing?.id ?: UUID.randomUUID().toString(),
                project,
                definition,
                existing?.createdAt ?: (now + index),
                now + index,
                proof = existing?.proof?.takeUnless { intentChanged }
            )
            caseStore.saveTestCase(saved)
        }
        // Removals run after the saves, so an id that is in both lists ends up deleted.
        planEdit.removed.forEach { caseStore.deleteTestCase(it) }
    }

    private fun saveProof(runs: List<TestRunResponse>, caseId: String, proof: TestProofResponse) {
        // Each run is saved with the recent-run limit, which may push older runs out.
        for (run in runs) {
            caseStore.saveTestRun(run, maxRecentRuns)
        }
        caseStore.saveTestCase(requireCase(caseId).copy(proof = proof))
    }

    /**
     * Forces the API kind and the scenario's origin, whatever the model wrote.
     */
    private fun asApiCase(scenario: TestScenarioRequest, case: TestCaseRequest): TestCaseRequest =
        case.copy(kind = "api", origin = scenario.origin)

    private fun messageText(message: TestScenarioMessage): CharSequence = message.text

    private fun recentRuns(caseId: String): List<TestRunResponse> {
        // Checked first so an unknown case gives 404 rather than an empty list.
        requireCase(caseId)
        return caseStore.listTestRuns(caseId, maxRecentRuns)
    }

    private fun hasSession(access: TestAccess): Boolean = Files.isRegularFile(access.session)

    // Keeps the generated output only while the stored case still has the intents it was built from.
    private fun recordCodeBehindRun(
        case: TestCaseResponse,
        writtenSteps: List<TestWebStep>?,
        request: TestCaseRequest,
        codeBehind: CodeBehind,
        run: TestRunResponse
    ) {
        // A case deleted during the run saves nothing, not even the run.
        val current = caseStore.getTestCase(case.id) ?: return
        val definition = current.definition
        // The written steps are kept only if the stored case is still intent-only and its intents
        // equal the ones the run used. The code-behind hashes are merged into sources, and the
        // proof is cleared.
        if (writtenSteps != null && TestCaseMapper.isIntentOnly(definition) && definition.intents == request.intents) {
            caseStore.saveTestCase(
                current.copy(
                    definition = definition.copy(web = writtenSteps, sources = definition.sources + codeBehind.hashes),
                    updatedAt = clock(),
                    proof = null
                )
            )
        }
        // The run is saved whether or not the steps were kept.
        caseStore.saveTestRun(run, maxRecentRuns)
    }

    /**
     * endedAt is read from the clock now, so the running entry published at start ends at about
     * its start time.
     */
    private fun newRunResponse(
        runId: String,
        case: TestCaseResponse,
        request: TestCaseRequest,
        startedAt: Long,
        status: String,
        steps: List<TestStepResultResponse>,
        stepCount: Int,
        source: String?
    ): TestRunResponse = TestRunResponse(
        runId,
        case.id,
        case.project,
        request.title,
        request.origin,
        status,
        startedAt,
        clock(),
        "",
        steps,
        stepCount,
        source
    )

    // Only well-formed ids and names that point at an existing file are returned.
    private fun runArtifact(runId: String, fileName: String): Path? =
        specRunner.sessionDir
            ?.resolve("runs")
            ?.resolve(runId)
            ?.resolve(fileName)
            ?.takeIf { path ->
                UUID_PATTERN.matches(runId) && STEP_SCREENSHOT_PATTERN.matches(fileName) && Files.isRegularFile(path)
            }

    companion object {
        /**
         * Read-only access to the markers for code in this module.
         */
        internal val connectionErrorMarkers get() = CONNECTION_ERRORS
        private val CONNECTION_ERRORS = listOf("ERR_CONNECTION_REFUSED", "ECONNREFUSED", "ERR_CONNECTION_RESET")
        /**
         * Allows only hex digits and hyphens, 36 in all, so a run id cannot contain path
         * separators or dots.
         */
        private val UUID_PATTERN = Regex("[0-9a-f-]{36}")
        /**
         * Example: step-007.jpg matches; step-7.jpg and step-007.png do not.
         */
        private val STEP_SCREENSHOT_PATTERN = Regex("step-\\d{3}\\.jpg")

        /** Longest conversation a single request may carry. */
        private const val MAX_MESSAGES = 40

        /** Endpoints listed in the model's brief. */
        private const val BRIEF_ENDPOINT_LIMIT = 150

        /**
         * Only messages with this role count as the person's, both for the last-message check and
         * for the ranking query.
         */
        private const val ROLE_PERSON = "person"

        /**
         * runSpec compares its outcome with these to decide whether to append a failed step.
         */
        private const val STATUS_PASSED = "passed"
        private const val STATUS_ERROR = "error"

        // Returns the cached sign-in pair for the key; on a miss, or when a refresh is forced, asks the client and caches its answer.
        private suspend fun resolveWithCache(
            service: TestPilotService,
            key: String,
            appOrigin: String,
            access: ApiAccess,
            refresh: Boolean
        ): Pair<String, String> {
            // The entry is removed before the lookup, so a refresh never returns the stale pair.
            if (refresh) service.signInHeaders.remove(key)
            service.signInHeaders[key]?.let { return it }
            // A refresh logs in anew, and keeps the new token where the kept one was read from.
            val pair = if (!refresh) service.signInConfig.client.authorize(appOrigin, access) else {
                val token = service.signInConfig.client.login(appOrigin, access)
                // The fresh token is written to the session file of the access loaded for this
                // key, when it has one.
                service.scenarioHub.accessLoader(key, appOrigin)?.session?.let { service.execute { SignInClient.keepToken(it, token) } }
                // The header value is built from the new token for the access's header name.
                access.auth.header to SignInClient.buildAuthorizationHeader(access.auth.header, token)
            }
            // The pair is cached under the project id; a later miss for the same key reuses it.
            service.signInHeaders[key] = pair
            return pair
        }
    }
}
