package app.explore

import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppPage

/**
 * A source of the API surface an LLM may plan flows from: the contract as {@link ApiEndpoint}s and,
 * for a UI target, the app's screens as {@link AppPage}s.
 */
interface ScenarioSource {

    /**
     * The deployment root every relative endpoint resolves against, or null when none is known.
     */
    val root: String?
        // Null by default, so callers must cope with relative endpoints that have no root to
        // resolve against.
        get() = null

    /** The contract to plan from. */
    suspend fun fetchEndpoints(): List<ApiEndpoint>

    /**
     * The rendered text of an app page, for an LLM planner to read.
     */
    suspend fun fetchPage(page: String): String?

    /** [fetchPage], as the scan's producer calls it. */
    suspend fun ask(page: String): String? = fetchPage(page)

    /** The app's pages the target exposes; none by default. */
    suspend fun listAppPages(): List<AppPage> =
        // Empty list, not null, returned without suspending, so a target with no UI simply lists
        // no pages.
        emptyList()

    /** The screen/module names an app exposes; none by default. */
    suspend fun listPageNames(): List<String> =
        // Empty list, not null, so callers can iterate without a null check.
        emptyList()
}
