package app.explore

import com.altatix.ai.session.FileTools
import com.altatix.ai.session.SessionEnd
import com.altatix.client.Json
import com.altatix.client.request.TestApiExploreRequest
import com.altatix.client.response.TestApiCallBodies
import com.altatix.client.response.TestApiExploreResponse
import com.altatix.client.response.TestTarget
import com.altatix.client.response.TestUseCaseSighting
import com.altatix.notification.Work
import com.altatix.testpilot.TestAccess
import com.altatix.testpilot.apiexplore.ApiAgentStep
import com.altatix.testpilot.apiexplore.ApiCallMade
import com.altatix.testpilot.apiexplore.ApiExploreBrief
import com.altatix.testpilot.apiexplore.ApiOperation
import com.altatix.testpilot.apiexplore.ApiUseCaseFound
import com.altatix.testpilot.usecase.FoundUseCase
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.update

/**
 * Exploring an API in the background: read its description, let a model call its endpoints, and
 * keep the calls and the use cases it finds. One explore runs per project at a time; a finished
 * one is kept, and its calls' bodies are kept one file per call next to it.
 */
class ApiExploreService(
    private val store: TestStore,
    private val directories: ExploreStore,
    private val projectService: TestProjectService,
    private val backend: TestSetupService,
    /** The API explorer, or null while AI is off. */
    private val sessionRunner: () -> AsyncTransformer<ExploreSession, SessionEnd>?,
    /** The use case names a project already has. */
    private val useCaseNames: suspend () -> List<String>,
    private val readFile: suspend (String) -> String,
    private val workTracker: WorkTracker = WorkTracker.createDefault(),
    private val sessionFactory: (Path?) -> HttpSession = { path -> FileSession(path) },
    private val loginClient: LoginClient = LoginClient(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val useCaseRecorder: () -> UseCaseRecorder = { UseCaseRecorder.DEFAULTS },
) : TestApiExploreService {

    /** Every project's working explore. */
    private val explores = MutableStateFlow<Map<String, TestApiExploreResponse>>(emptyMap())

    /** The projects with an explore going on (the one-at-a-time guard is per project). */
    private val runners = ConcurrentHashMap<String, Job>()

    /** One scope for every explore: an explore outlives the request that started it. Supervised,
     * so one explore's failure stands alone. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override suspend fun saveApiExplore(projectName: String, request: TestApiExploreRequest): TestApiExploreResponse {
        val project = projectService.getProject(projectName)
        val runner = sessionRunner()
            ?: throw TestRunException(409, "Exploring an API needs a model: set one up in Settings.")
        val running = runners[projectName]
        if (running != null && running.isActive) {
            throw TestRunException(409, "An API explore of this project is already going on: stop it first.")
        }
        val setup = backend.getSetup(projectName)
        val wanted = request.target
        val target =
            if (wanted != null) {
                setup.targets
                    .firstOrNull { candidate -> candidate.id == wanted }
                    ?: throw TestRunException(404, "Set up has no target $wanted.")
            } else {
                setup.targets.firstOrNull { candidate -> candidate.kind == "api" }
                    ?: throw TestRunException(409, "Set up has no API: add one with its address.")
            }
        // A target named in the request may still be a web app, so its kind is checked here.
        if (target.kind != "api") {
            throw TestRunException(409, "${target.name} is a web app: explore it from Explore's screens.")
        }
        val starting =
            TestApiExploreResponse(
                id = UUID.randomUUID().toString(),
                project = projectName,
                target = target.id,
                targetName = target.name,
                origin = target.origin,
                status = "starting",
                startedAt = clock(),
                message = "Reading ${target.name}'s description",
                writes = request.writes,
            )
        // The file tools read the parent folder, from which the API document names its sources.
        val job = scope.launch(start = CoroutineStart.LAZY) { run(project.root, project.name, starting, target, runner) }
        // The job is kept so deleteApiExplore can stop it and the check above can refuse a second one. A
        // finished job does not block. Kept in one step, so of two requests at once only one starts.
        if (runners.merge(projectName, job) { kept, new -> if (kept.isCompleted) new else kept } !== job) {
            job.cancel()
            throw TestRunException(409, "An API explore of this project is already going on: stop it first.")
        }
        // Replacing the entry makes the new explore the project's working one. Updates from any
        // older run are then ignored by id.
        explores.update { map -> map + (projectName to starting) }
        job.start()
        return starting
    }

    override suspend fun deleteApiExplore(projectName: String) {
        runners[projectName]?.cancelAndJoin()
    }

    override fun watchApiExplore(projectName: String): Flow<TestApiExploreResponse> {
        return flow {
            // With no working explore, the latest saved one stands in for it.
            val current =
                if (explores.value[projectName] == null) {
                    // Looked up once, when collection starts. Later explores reach the collector
                    // through the map, and the saved one is used only while the project has no
                    // entry.
                    val saved: TestApiExploreResponse? = onIO { store.all(projectName).firstOrNull() }
                    saved
                } else {
                    null
                }
            emitAll(explores.mapNotNull { map -> map[projectName] ?: current })
        }.distinctUntilChanged()
    }

    override suspend fun getApiExplore(projectName: String, target: String?): TestApiExploreResponse? {
        val current = explores.value[projectName]
        if (current != null && (target == null || current.target == target)) {
            return current
        }
        val saved = onIO { store.all(projectName) }
        return saved.firstOrNull { record -> target == null || record.target == target }
    }

    override suspend fun listApiExplores(projectName: String): List<TestApiExploreResponse> {
        val current = explores.value[projectName]
        val stored = onIO { store.all(projectName) }
        // The working explore comes first. Its saved copy, which has the same id, is left out.
        return listOfNotNull(current) + stored.filter { saved -> saved.id != current?.id }
    }

    override suspend fun findApiExplore(projectName: String, exploreId: String): TestApiExploreResponse {
        val current = explores.value[projectName]
        if (current != null && current.id == exploreId) return current
        val saved = onIO { store.getApiExplore(exploreId) }
        // The store is looked up by id alone, so the project check keeps one project from reading
        // another's explore.
        if (saved == null || saved.project != projectName) {
            throw TestRunException(404, "No API explore $exploreId.")
        }
        return saved
    }

    override suspend fun getApiCallBodies(projectName: String, exploreId: String, callId: String): TestApiCallBodies {
        // Throws 404 for an unknown explore or one of another project before any path is built.
        findApiExplore(projectName, exploreId)
        // Both ids end up in a path: keep them to an id's shape first.
        if (exploreId.matches(safeId) && callId.matches(safeId)) {
            val bodies = onIO { loadCallBodies(projectName, exploreId, callId) }
            if (bodies != null) return bodies
        }
        throw TestRunException(404, "No call $callId.")
    }

    override fun close() {
        // Cancels every running explore. Each one still saves its stopped record in its finally
        // block.
        scope.cancel()
    }

    private suspend fun run(
        projectPath: String,
        sortKey: String,
        start: TestApiExploreResponse,
        target: TestTarget,
        runner: AsyncTransformer<ExploreSession, SessionEnd>,
    ) {
        val project = start.project
        val directory = directories.exploreDirectory(project, start.id)
        val bodies = directory.resolve("calls")
        var caller: ApiCaller? = null
        // How the working record ends; left as it is unless the explore finishes, stops or fails.
        var outcome: (TestApiExploreResponse) -> TestApiExploreResponse = { current -> current }
        try {
            try {
                val handle = workTracker.begin(Work("api-explore", "Explore of ${target.name}", projectPath))
                try {
                    val document = backend.getApiDocument(project, target.id)
                    val endpoints = ApiOperation.parseOperations(document.document)
                    val access = backend.getAccess(project, target.origin)
                    caller = ApiCaller(
                        target.origin,
                        { openAccessSession(access) },
                        makeAccessProbe(target.origin, access),
                    )
                    val brief = ApiExploreBrief(
                        name = target.name,
                        origin = target.origin,
                        operations = endpoints,
                        describedBy = describeSource(document.source),
                        signedIn = describeAccess(access),
                        writes = start.writes,
                    )
                    val tools =
                        FileTools({ useCaseNames().sortedBy { name -> !name.startsWith(sortKey) } }, readFile).tools()
                    update(project, start) { current ->
                        current.copy(status = "scanning", message = "${endpoints.size} endpoints to read")
                    }
                    val onEvent: suspend (ExploreEvent) -> Unit = { event ->
                        when (event) {
                            is ApiCallMade -> {
                                onIO { writeCallBody(bodies, event) }
                                update(project, start) { explore ->
                                    explore.copy(calls = explore.calls + event.call, links = explore.links + event.links)
                                }
                            }
                            is ApiUseCaseFound -> {
                                update(project, start) { explore -> explore.copy(useCases = explore.useCases + event.useCase) }
                            }
                            is ApiAgentStep -> {
                                // Only the latest 200 activity entries are kept.
                                update(project, start) { explore ->
                                    explore.copy(activity = (explore.activity + event.activity).takeLast(200))
                                }
                            }
                        }
                    }
                    val end = inProjectDirectory(Path.of(projectPath)) {
                        runner.transform(ExploreSession(brief, tools, caller, directory, SampleData.randomToken(), onEvent))
                    }
                    outcome = { current ->
                        current.copy(
                            status = "done",
                            endedAt = clock(),
                            message = null,
                            summary = end.summary,
                        )
                    }
                    // The outcome is applied to a copy here only to count calls and use cases. The
                    // map itself changes in the finally block.
                    val finished = outcome(explores.value.getValue(project))
                    handle.complete("${finished.calls.size} calls, ${finished.useCases.size} use cases")
                } catch (cancelled: CancellationException) {
                    handle.cancel()
                    throw cancelled
                } catch (interrupted: InterruptedException) {
                    handle.cancel()
                    throw interrupted
                } catch (failed: Throwable) {
                    handle.fail(ErrorMapper.map(failed))
                    throw failed
                }
            } catch (cancelled: CancellationException) {
                // The cancellation is absorbed here, so the coroutine returns normally once the
                // finally block has saved the record as stopped.
                outcome = { current -> current.copy(status = "stopped", endedAt = clock(), message = "Stopped") }
            } catch (failure: Exception) {
                outcome = { current ->
                    current.copy(
                        status = "failed",
                        endedAt = clock(),
                        message = failure.message?.lineSequence()?.firstOrNull() ?: "The explore failed.",
                    )
                }
            }
        } finally {
            // Saved whatever ended it, even once the explore is cancelled.
            withContext(NonCancellable) {
                caller?.closeAsync()
                update(project, start, outcome)
                // getValue cannot miss: exploreApi puts the entry before launching, and nothing
                // ever removes a key from explores.
                recordUseCases(explores.value.getValue(project))
            }
            // Removed only after saving. Until then the job is still active, so a new explore is
            // still refused.
            runners.remove(project, currentCoroutineContext().job)
        }
    }

    /**
     * Hands the explore's use cases to the use case recorder, after pruning the older explores
     * of the project and their directories.
     */
    private suspend fun recordUseCases(explore: TestApiExploreResponse) {
        // The keys the recorder holds, or none when it cannot be asked.
        val keys = runCatching { useCaseRecorder().keptRunIds(explore.project) }.getOrDefault(emptySet())
        val dropped = onIO {
            val ids = store.storeApiExplore(explore, 10, keys)
            // Each id the store gives back has its directory deleted, and the same ids go to the
            // recorder as dropped.
            for (id in ids) directories.exploreDirectory(explore.project, id).toFile().deleteRecursively()
            ids
        }
        useCaseRecorder().recordRun(explore.project, explore.id, toUseCases(explore), dropped)
    }

    /** The target's sign-in for the explore's calls: none when Set up keeps no API access. */
    private fun makeAccessProbe(origin: String, access: TestAccess?): suspend (Boolean) -> Pair<String, String>? {
        val api = access?.api ?: return { null }
        var signIn: Pair<String, String>? = null
        // The sign-in is cached in this closure. renew forces a fresh one, and a null result is
        // retried on the next call.
        return { renew ->
            if (renew || signIn == null) {
                signIn = loginClient.signIn(origin, api)
            }
            signIn
        }
    }

    /** [TestAccess] in the prompt's terms: how the explore reaches the app. */
    private fun describeAccess(access: TestAccess?): String {
        // A token wins over a login, and a login wins over the web app's cookies.
        if (access?.api?.token != null) {
            return "with the token kept in Set up, in ${access.api.auth.header}"
        }
        if (access?.api?.login != null) {
            return "as ${access.api.login.displayName()}, through ${access.api.auth.loginPath}"
        }
        if (access != null) {
            return "with the web app's kept sign-in (its cookies)"
        }
        return "not at all: Set up keeps no sign-in for it"
    }

    /** The description's source in the prompt's terms. */
    private fun describeSource(source: String): String {
        if (source == "code") return "generated from the code"
        // Matches both http and https addresses.
        if (source.startsWith("http")) return "as the app serves them at $source"
        return "as $source describes them"
    }

    // runInterruptible interrupts the blocking IO on cancellation and surfaces it as a
    // CancellationException.
    private suspend fun <T> onIO(job: () -> T): T = runInterruptible(Dispatchers.IO, job)

    /** The explore's use cases as found use cases, each with its sighting in this explore. */
    private fun toUseCases(explore: TestApiExploreResponse): List<FoundUseCase> {
        return explore.useCases.map { useCase ->
            FoundUseCase(
                key = UseCaseFingerprint.fingerprint(useCase, explore.calls),
                title = useCase.title,
                foundBy = "api",
                persona = useCase.persona,
                expected = useCase.expected,
                sighting = TestUseCaseSighting(
                    explore = explore.id,
                    kind = "api",
                    id = useCase.id,
                    at = explore.startedAt,
                    title = useCase.title,
                    verdict = useCase.verdict ?: "not-tried",
                    state = useCase.verdict,
                    covered = useCase.verdict == "confirmed",
                ),
            )
        }
    }

    /** Changes the project's working explore, if it is still the one started as [start]. */
    private fun update(project: String, start: TestApiExploreResponse, change: (TestApiExploreResponse) -> TestApiExploreResponse) {
        explores.update { map ->
            val current = map[project]
            // A run that has been replaced by a newer explore of the same project finds a
            // different id here, so its late events and its final outcome leave the newer record
            // alone.
            if (current == null || current.id != start.id) {
                map
            } else {
                map + (project to change(current))
            }
        }
    }

    /** Writes one call's bodies into the explore's calls, one file per call. */
    private fun writeCallBody(bodies: Path, event: ApiCallMade) {
        // Creating the directories is idempotent, so running it before every call is harmless.
        Files.createDirectories(bodies)
        Json.mapper.writeValue(bodies.resolve("${event.call.id}.json").toFile(), event.bodies)
    }

    /** The call bodies one call's file holds: request and response, or none. */
    private fun loadCallBodies(project: String, exploreId: String, callId: String): TestApiCallBodies? {
        val file = directories.exploreDirectory(project, exploreId).resolve("calls").resolve("$callId.json")
        // A missing file gives null, which the caller turns into a 404.
        if (!Files.isRegularFile(file)) return null
        return Json.mapper.readValue(file.toFile(), TestApiCallBodies::class.java)
    }

    /**
     * The session the explore's calls go through: the kept web app session file when the target
     * has no API access of its own and the file is there, else none.
     */
    private fun openAccessSession(access: TestAccess?): HttpSession {
        // The session file is used only when the access has no API part and the file exists.
        // Otherwise the factory gets null.
        return sessionFactory(access?.session?.takeIf { path -> access?.api == null && Files.isRegularFile(path) })
    }

    companion object {
        /** An id's shape, before it is used in a path. */
        private val safeId = Regex("[A-Za-z0-9-]{1,64}")
    }
}
