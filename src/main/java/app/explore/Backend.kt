package app.explore

/** The composition root: creates the real classes once, connects them, and closes them. */
class Backend(val settings: Settings) : AutoCloseable {
    val store: TestStore = SqliteTestStore.open(settings.dataDir)
    val folders = ExploreStore(settings.dataDir)
    val projects: TestProjectService = FolderProjectRepository(store, folders)

    override fun close() = store.close()
}
