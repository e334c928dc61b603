package app.explore

import com.altatix.ai.ModelChoice

/** The composition root: creates the real classes once, connects them, and closes them. */
class Backend(val settings: Settings) : AutoCloseable {
    val store: TestStore = SqliteTestStore.open(settings.dataDir)
    val folders = ExploreStore(settings.dataDir)
    val projects: TestProjectService = FolderProjectRepository(store, folders)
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
    )

    /** The folder of the project read last: the code the test cases read and record hashes of. */
    @Volatile private var openFolder: String? = null
    val testpilot: TestpilotService = TestPilotService(
        store,
        signIns,
        SpecRunner(
            options = ai.takeIf { it.settings().available }?.let(::WebWriteAgent),
            sessionDir = settings.dataDir,
            eventSource = PlaywrightSpecs(settings.playwrightDir, settings.chromiumPath).takeIf { it.installed }?.let { it::events },
        ),
        ScenarioHub(
            projectLoader = { id -> projects.getProject(id).also { openFolder = it.root } },
            accessLoader = setup::getAccess,
            store = AutomatorClientConfig { openFolder },
            contractLoader = setup::getApiContract,
        ),
    )

    init {
        Browser.chromiumPath = settings.chromiumPath
    }

    override fun close() {
        apiExplores.close()
        // Closes the store too.
        testpilot.close()
    }
}
