package app.explore

import tools.jackson.databind.JsonNode

/**
 * Hands the whole tool input to proposeFromTool, unchanged and unchecked.
 */
internal suspend fun EngineerSession.dispatchSecond(node: JsonNode): String =
    proposeFromTool(node)
