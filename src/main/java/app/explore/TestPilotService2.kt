package app.explore

/** Orchestrates the explore run. */
class TestPilotService2(
    private val store: ScenarioStore,
    private val client: ExploreClient,
    // Bundled doc-path → metadata lookup.
    private val docCatalog: DocCatalog = DocCatalog(emptyMap()),
)
