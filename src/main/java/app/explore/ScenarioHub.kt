package app.explore

import com.altatix.client.response.TestProjectResponse
import com.altatix.testpilot.TestAccess
import com.altatix.testpilot.scenario.ApiContract

/**
 * The loaders and collaborators scenario detection works with.
 */
class ScenarioHub(
    /** Loads the project for a path; by default a placeholder project named after the path. */
    val projectLoader: suspend (String) -> TestProjectResponse = { path ->
        TestProjectResponse(path, path, path, "", 0L, 0L)
    },
    val accountPoster: AccountPoster = AccountPoster.DEFAULT_POSTER,
    /** Loads the access for two keys; none by default. */
    val accessLoader: suspend (String, String) -> TestAccess? = { _, _ -> null },
    val source: ScenarioSource? = null,
    /** Loads an API contract; none by default. */
    val contractLoader: suspend (String) -> ApiContract? = { null },
)
