package app.explore

import com.altatix.testpilot.agent.engineer.MapCoverage
import tools.jackson.databind.JsonNode

/**
 * Skip a part of the product, naming it and saying why. Only available while
 * drafting the product's use cases.
 */
internal fun EngineerSession.skipPart(node: JsonNode): String {
    // A null mapCoverage means use cases are not being drafted, so this is refused.
    val coverage: MapCoverage = mapCoverage
        ?: throw ToolError("skip_part is for drafting the product's use cases only.")
    return coverage.skipPart(JsonArgs.string(node, "name"), JsonArgs.string(node, "why"))
}
