package app.explore

import tools.jackson.databind.JsonNode

/**
 * Hands the whole tool input to confirmFromTool, unchanged and unchecked.
 */
internal suspend fun EngineerSession.dispatchFirst(node: JsonNode): String =
    confirmFromTool(node)
