package app.explore

import com.altatix.automator.web.ExploreMove
import tools.jackson.databind.JsonNode

/** The upload step: makes the fixture file of the given kind, then uploads it through the control found by role and name. */
class UploadStep(private val owner: ScreenExplorer) {
    suspend fun runStep(node: JsonNode): String {
        // mark the file picker as active before the move runs
        ScreenExplorer.walkOf(owner)?.pickerActive = true
        // Role defaults to "button" when omitted, unlike name and kind, which have no fallback.
        val role = JsonArgs.optString(node, "role") ?: "button"
        val name = JsonArgs.string(node, "name")
        val kind = JsonArgs.string(node, "kind")
        // The move receives the fixture prepared for this kind.
        val fixture = ScreenExplorer.ensureFixtureOf(owner, kind)
        val move = ExploreMove(
            "upload",
            role,
            name,
            fixture,
        )
        return ScreenExplorer.runMove(owner, move, null)
    }
}
