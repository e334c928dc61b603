package app.explore

import com.altatix.automator.web.ExploreMove
import tools.jackson.databind.JsonNode

/** scroll 步骤 — 按可选的 role+name 执行滚动。 */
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
        return ScreenExplorer.owner_runMove(owner, move, null)
    }
}
