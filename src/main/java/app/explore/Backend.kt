package app.explore

import com.altatix.ai.ModelChoice
import com.altatix.automator.spec.SpecEvent
import com.altatix.client.response.TreeResponse
import com.altatix.testpilot.TestAccess
import dev.langchain4j.data.message.ImageContent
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
    val projects: TestProjectService = FolderProjectRepository(store, folders, onChanged = { id -> scans.deleteScan(id) })
    val ai = AgentContext(settings)
    val signIns = SignInConfig(store = ai.takeIf { it.settings().available }?.let(::ScenarioDrafter))
    val setup: TestSetupService = SetupService(store, projects, folders, signIn = signIns.runner)

    val apiExplores: TestApiExploreService = ApiExploreService(
        store, folders, projects, setup,
        // As Services.sessionRunner: a new explorer on the model and the light one, none while AI is off.
        sessionRunner = {
            ai.takeIf { it.settings().available }
                ?.let { ApiExplorer2(it, it.settings().lightModel?.let { light -> it.withModel(ModelChoice(light, "low")) } ?: it) }
        },
        useCaseNames = { ProjectDirectory.files() },
        readFile = { file -> ProjectDirectory.read(file) },
        useCaseAgent = { useCaseBook },
    )

    /** The folder of the project read last: the code the test cases read and record hashes of. */
    @Volatile private var openFolder: String? = null

    /** npm's @playwright/test, which runs the tests kept as code. */
    private val specs = PlaywrightSpecs(settings.playwrightDir, settings.chromiumPath)
    val testpilot: TestpilotService = TestPilotService(
        store,
        signIns,
        SpecRunner(
            options = ai.takeIf { it.settings().available }?.let(::WebWriteAgent),
            sessionDir = settings.dataDir,
            eventSource = specs.takeIf { it.installed }?.let { it::events },
        ),
        ScenarioHub(
            projectLoader = { id -> projects.getProject(id).also { openFolder = it.root } },
            // No access for an origin the setup does not name, nor in a project without a setup.
            accessLoader = { id, origin ->
                setup.getSetup(id).targets.firstOrNull { it.origin == origin.trim().trimEnd('/') }?.let { setup.getAccess(id, it.id) }
            },
            store = AutomatorClientConfig { openFolder },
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
        caseSource = AutomatorClientConfig { openFolder },
        // As Services.draftRunner: the planner over the open folder, none while AI is off.
        aiSettings = object : ScanProvider by ScanProvider.defaults {
            override val draftRunner: PlanTransformer?
                get() = ai.takeIf { it.settings().available }?.let { ai ->
                    TestPlanner(ai, AutomatorClientConfig { openFolder }, {
                        val files = openFolder?.let { withContext(ProjectDirectory(Path.of(it))) { ProjectDirectory.files() } }
                        TreeResponse(files.orEmpty(), false)
                    })
                }
        },
        accessCheck = signIns.runner,
        caseIdsProvider = { id, cases -> cases.map { testpilot.saveTestCase(id, it).id } },
        setupFactory = { useCaseBook },
    )

    /** The use-case book: files what scans and API explores find. */
    val useCaseBook = UseCaseBook(store)
    // As Services.draftChannel: the drafter is built whether or not AI is on; it answers AI_OFF.
    val useCases: UseCaseChatService = UseCaseChatManager(store, projects, UseCaseDraftAgent(ai), scans)

    init {
        Browser.chromiumPath = settings.chromiumPath
    }

    override fun close() {
        scans.close()
        apiExplores.close()
        // Closes the store too.
        testpilot.close()
        chatJob.cancel()
    }
}
