package app.explore

import com.altatix.automator.web.ExploreMove
import tools.jackson.databind.JsonNode

/** upload 步骤 — 按 kind 准备 fixture 文件,再以 role+name 定位控件执行上传。 */
class UploadStep(private val owner: ScreenExplorer) {
    suspend fun runStep(node: JsonNode): String {
        // mark the file picker as active before the move runs
        ScreenExplorer.owner_getUseCase(owner)?.pickerActive = true
        // Role defaults to "button" when omitted, unlike name and kind, which have no fallback.
        val role = JsonArgs.optString(node, "role") ?: "button"
        val name = JsonArgs.string(node, "name")
        val kind = JsonArgs.string(node, "kind")
        // The move receives the fixture prepared for this kind.
        val fixture = ScreenExplorer.owner_ensureFixtureOf(owner, kind)
        val move = ExploreMove(
            "upload",
            role,
            name,
            fixture,
        )
        return ScreenExplorer.owner_runMove(owner, move, null)
    }
}
