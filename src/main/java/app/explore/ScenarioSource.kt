package app.explore

import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppPage

/**
 * A source of the API surface an LLM may plan flows from: the contract as [ApiEndpoint]s and,
 * for a UI target, the app's screens as [AppPage]s.
 */
interface ScenarioSource {

    /**
     * The deployment root every relative endpoint resolves against, or null when none is known.
     * Null by default, so callers must cope with relative endpoints that have no root to resolve
     * against.
     */
    val root: String? get() = null

    /** The contract to plan from. */
    suspend fun fetchEndpoints(): List<ApiEndpoint>

    /**
     * The rendered text of an app page, for an LLM planner to read.
     */
    suspend fun fetchPage(page: String): String?

    /** The app's pages the target exposes; none by default, so a target with no UI lists none. */
    suspend fun listAppPages(): List<AppPage> = emptyList()

    /** The screen/module names an app exposes; none by default (an empty list, never null). */
    suspend fun listPageNames(): List<String> = emptyList()
}
