package app.explore

import com.altatix.automator.spec.SpecEvent
import com.altatix.client.Json
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TreeResponse
import com.altatix.testpilot.TestAccess
import dev.langchain4j.data.message.ImageContent
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.withContext

/** The composition root: creates the real classes once, connects them, and closes them. */
class Backend(val settings: Settings) : AutoCloseable {
    val store: TestStore = SqliteTestStore.open(settings.dataDir)
    val folders = ExploreStore(settings.dataDir)
    // A deleted project's scan is stopped first.
    val projects: TestProjectService = FolderProjectRepository(store, folders, onChanged = { id -> scans.stopScan(id) })
    val ai = AgentContext(settings)

    /** The folder of the project read last: the code the test cases and the planner read. */
    @Volatile private var openFolder: String? = null

    /** The model-backed services, over the code of the folder read last. */
    val services = Services(
        ai, FolderSource { openFolder },
        {
            val files = openFolder?.let { withContext(ProjectDirectory(Path.of(it))) { ProjectDirectory.files() } }
            TreeResponse(files.orEmpty(), false)
        },
        // The engineer's hooks into a project: its endpoints, its API contract and a search of its code.
        { project ->
            object : EndpointSource {
                override suspend fun fetchEndpoints() = FolderSource { project.root }.scoped(project.path).fetchEndpoints()

                override suspend fun fetchBaseUrl(): String? = setup.getSetup(project.id).targets.firstOrNull { it.kind == "api" }
                    ?.let { Json.write(setup.getApiDocument(project.id, it.id).document) }

                override suspend fun listNamesFor(typeFqn: String) = searchCode(project, typeFqn)
            }
        },
    )
    val signIns = SignInConfig(drafter = services.draftAgent.takeIf { ai.settings().available })
    val setup: TestSetupService = SetupService(store, projects, folders, signIn = signIns.runner)

    val apiExplores: TestApiExploreService = ApiExploreService(
        store, folders, projects, setup,
        sessionRunner = { services.sessionRunner },
        useCaseNames = { ProjectDirectory.files() },
        readFile = { file -> ProjectDirectory.read(file) },
        useCaseRecorder = { useCaseBook },
    )

    /** npm's @playwright/test, which runs the tests kept as code. */
    private val specs = PlaywrightSpecs(settings.playwrightDir, settings.chromiumPath)
    val testpilot: TestCaseService = TestPilotService(
        store,
        signIns,
        SpecRunner(
            webWriter = services.reviewAgent.takeIf { ai.settings().available },
            sessionDir = settings.dataDir,
            eventSource = specs.takeIf { it.installed }?.let { it::events },
        ),
        ScenarioHub(
            projectLoader = { id -> projects.getProject(id).also { openFolder = it.root } },
            // No access for an origin the setup does not name, nor in a project without a setup.
            accessLoader = { id, origin ->
                setup.getSetup(id).targets.firstOrNull { it.origin == origin.trim().trimEnd('/') }?.let { setup.getAccess(id, it.id) }
            },
            source = FolderSource { openFolder },
            contractLoader = setup::getApiContract,
        ),
    )

    /** The test chat: the agent writes specs in conversations and runs them on @playwright/test, watched live. */
    private val chatJob = SupervisorJob()
    val chatRunner = ChatRunner(
        eventSource = { run ->
            if (specs.installed) specs.events(run)
            else flowOf(SpecEvent.CouldNotRun("Playwright's runner is not set up: run npm ci in ${settings.playwrightDir}."))
        },
        rootDir = settings.dataDir.resolve("chat-runs"),
    )
    val chats = TestChatService(
        ai, FileReader(), { ProjectDirectory.files() },
        loadProject = projects::getProject,
        resolveOrigin = { id -> setup.getSetup(id).targets.firstOrNull { it.kind == "web" }?.origin },
        // Signed in as the target of that origin is, when it is one that signs in.
        openSession = { id, origin ->
            TargetSetup.findTargetByOrigin(setup.getSetup(id).targets, origin)?.let { setup.getAccess(id, it.id) }
                ?: TestAccess(origin, folders.sessionFile(id, "chat"))
        },
        runner = chatRunner,
        store = LookCache(settings.dataDir),
        progressTracker = WorkTracker.createDefault(),
        scope = CoroutineScope(chatJob + Dispatchers.Default),
        readAttachments = { images -> images.map { ImageContent.from(it.data, it.mediaType) } },
    )

    /** The scans: explores of the web app (a plain link crawl while AI is off), and tests planned from them. */
    val scans: TestScanService = ScanManager(
        store, folders,
        // As ScenarioHub's loader: the project read last is the folder the planner reads.
        object : TestProjectService by projects {
            override suspend fun getProject(id: String) = projects.getProject(id).also { openFolder = it.root }
        },
        setup,
        caseSource = FolderSource { openFolder },
        scanProvider = services,
        accessCheck = signIns.runner,
        saveCases = { id, cases -> cases.map { testpilot.saveTestCase(id, it).id } },
        useCaseRecorder = { useCaseBook },
    )

    /** The use-case book: files what scans and API explores find. */
    val useCaseBook = UseCaseBook(store)
    // The drafter is built whether or not AI is on; it answers AI_OFF.
    val useCases: UseCaseChatService = UseCaseChatManager(store, projects, services.draftChannel, scans)

    init {
        Browser.chromiumPath = settings.chromiumPath
    }

    /** The lines of [project]'s code that hold [query], as file:line: text from the parent folder; 60 at most. */
    private suspend fun searchCode(project: TestProjectResponse, query: String): List<String> = withContext(Dispatchers.IO) {
        val folder = Path.of(project.root, project.path)
        FolderSource.filesUnder(folder).asSequence().flatMap { file ->
            val text = runCatching { Files.readString(folder.resolve(file)) }.getOrDefault("")
            val name = if (project.path.isEmpty()) file else "${project.path.trimEnd('/')}/$file"
            text.lineSequence().withIndex()
                .filter { (_, line) -> line.contains(query, ignoreCase = true) }
                .map { (index, line) -> "$name:${index + 1}: ${line.trim().take(200)}" }
        }.take(60).toList()
    }

    override fun close() {
        scans.close()
        apiExplores.close()
        // Closes the store too.
        testpilot.close()
        chatJob.cancel()
    }
}
