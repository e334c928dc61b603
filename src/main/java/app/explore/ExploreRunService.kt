package app.explore

/** Orchestrates the explore run. */
class ExploreRunService(
    private val store: TestStore,
    private val client: AgentContext,
    // Bundled doc-path → metadata lookup.
    private val docCatalog: DocumentReader = DocumentReader.nullReader,
)
