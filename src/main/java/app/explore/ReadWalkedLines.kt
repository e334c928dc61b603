package app.explore

import tools.jackson.databind.JsonNode

/**
 * Show what the server printed while the walk named by "id" ran, read over the
 * time window the ledger recorded for that walk.
 */
internal suspend fun EngineerSession.readWalkedLines(
    node: JsonNode,
    walk: suspend (Long, Long) -> List<String>,
): String {
    val id = JsonArgs.string(node, "id")
    // An id the ledger holds no window for is refused here, so walk never runs for it.
    val window = ledger.windowFor(id)
        ?: throw ToolError(
            "$id was not walked in this scan, so there is no window to read.",
        )
    // Both ends of the recorded window go to walk.
    val lines = walk(window.first, window.last)
    return "${lines.size} lines of server output while $id was walked.\n" +
        lines.joinToString("\n")
}
