package app.explore

import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** The composition root: creates the real classes once, connects them, and closes them. */
class Backend(val settings: Settings) : AutoCloseable {
    val store: TestStore = SqliteTestStore.open(settings.dataDir)
    val folders = ExploreStore(settings.dataDir)
    val projects: TestProjectService = FolderProjectRepository(store, folders)
    val ai = AgentContext(settings)
    val setup: TestSetupService = SetupService(store, projects, folders, signIn = { access ->
        // As SignInConfig's runner: the browser signs in once in a scratch folder and keeps the session.
        val dir = runInterruptible(Dispatchers.IO) { Files.createTempDirectory("testpilot-sign-in") }
        try {
            Browser.replay(access.origin, "/", dir, access.session, account = access.account).close()
        } finally {
            runInterruptible(Dispatchers.IO) { dir.toFile().deleteRecursively() }
        }
    })

    init {
        Browser.chromiumPath = settings.chromiumPath
    }

    override fun close() = store.close()
}
