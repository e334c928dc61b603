package app.explore

import com.altatix.automator.web.ExploreMove
import tools.jackson.databind.JsonNode

/** The scroll step: scrolls the page, or the container named by an optional role and name. */
class ScrollStep(private val owner: ScreenExplorer) {
    suspend fun runStep(node: JsonNode): String {
        // Role and name are both optional and passed on as null when absent.
        val role = JsonArgs.optString(node, "role")
        val name = JsonArgs.optString(node, "name")
        val move = ExploreMove(
            "scroll",
            role,
            name,
        )
        return ScreenExplorer.runMove(owner, move, null)
    }
}
