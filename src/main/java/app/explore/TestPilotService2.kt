package app.explore

/** The store and the model client under the names the explore run gives them. */
typealias ScenarioStore = TestStore
typealias ExploreClient = AgentContext

/** Orchestrates the explore run. */
class TestPilotService2(
    private val store: ScenarioStore,
    private val client: ExploreClient,
    // Bundled doc-path → metadata lookup.
    private val docCatalog: DocumentReader = DocumentReader.nullReader,
)
