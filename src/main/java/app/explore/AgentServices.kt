package app.explore

import com.altatix.ai.ModelChoice
import com.altatix.ai.session.SessionEnd
import com.altatix.automator.scan.ScanCoverage
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TreeResponse
import com.altatix.testpilot.agent.drafter.UseCaseDraftRequest
import com.altatix.testpilot.agent.drafter.UseCaseDrafts

/**
 * The model-backed services. A collaborator that needs the model is built only
 * when AI is available.
 */
class Services(
    private val aiClient: AgentContext,
    private val folderSource: FolderSource,
    private val treeLoader: suspend () -> TreeResponse,
    private val endpointSourceFor: (TestProjectResponse) -> EndpointSource,
) : ScanProvider {
    /**
     * These four are built at construction whether or not AI is available; only the two explorers
     * below are gated on it.
     */
    private val planner = TestPlanner(aiClient, folderSource, treeLoader)
    private val scenarioDrafter = ScenarioDrafter(aiClient)
    private val reviewer = WebWriteAgent(aiClient)
    private val useCaseDrafter = UseCaseDraftAgent(aiClient)

    /** The planner; always built, offered while AI is available. */
    override val testPlanner: PlanTransformer?
        get() = planner.takeIf { aiClient.settings().available }

    /** The authoring drafter. */
    val draftAgent: ScenarioTransformer
        get() = scenarioDrafter

    /** The review agent. */
    val reviewAgent: WebTurnTransformer
        get() = reviewer

    /** The use-case drafter. */
    override val draftChannel: AsyncTransformer<UseCaseDraftRequest, UseCaseDrafts>
        get() = useCaseDrafter

    /** The API explorer, built on each access; null when AI is off. */
    override val sessionRunner: AsyncTransformer<ExploreSession, SessionEnd>?
        get() = if (!aiClient.settings().available) {
            null
        } else {
            // Built anew on every read, so two reads give two separate explorers; the full chat
            // client works alongside the light-model client.
            ApiExploreAgent(
                aiClient, lightModelClient(),
            )
        }

    /**
     * The web explorer for one project, fed by that project's API client.
     * Null when AI is off.
     */
    override fun createCoverageScan(response: TestProjectResponse): AsyncTransformer<ScanFlow, ScanCoverage?>? {
        // Availability is checked on each call, so AI being turned off after construction is
        // honoured here.
        if (!aiClient.settings().available) return null
        // Mapped once per call; the explorer's endpoint, base-URL, name and id lookups all come
        // from this one client.
        val r = endpointSourceFor(response)
        return WebExplorer(
            aiClient, scoped(folderSource, response.path), r::fetchEndpoints,
            r::fetchBaseUrl, r::listNamesFor, null,
        )
    }

    /** The client on the configured light model, if there is one; else [aiClient]. */
    private fun lightModelClient(): AgentContext = aiClient.settings().lightModel?.let { light ->
        aiClient.withModel(ModelChoice(light, "low"))
    } ?: aiClient
}
