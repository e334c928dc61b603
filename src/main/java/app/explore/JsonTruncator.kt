/*
 * Parses JSON text, copies the tree with each array at any depth cut to its first maxItems
 * elements, and prints the copy pretty, paired with whether any array was cut.
 */
package app.explore

import com.altatix.client.Json
import tools.jackson.databind.JsonNode

/** Shortens JSON by keeping only the first items of each array. */
object JsonTruncator {
    fun truncateJson(json: String, maxItems: Int = 3): Pair<String, Boolean>? {
        // Unparseable text gives null rather than an exception.
        val root = runCatching { Json.mapper.readTree(json) }.getOrNull() ?: return null
        if (root.isMissingNode) return null
        var trimmed = false
        fun trim(node: JsonNode): JsonNode = when {
            node.isArray -> {
                val array = Json.mapper.createArrayNode()
                node.take(maxItems).forEach { array.add(trim(it)) }
                if (node.size() > maxItems) {
                    trimmed = true
                    // A string marker follows the kept items: five items with maxItems 3 give
                    // three items then "… 2 more items like these".
                    array.add("… ${node.size() - maxItems} more items like these")
                }
                array
            }
            node.isObject -> {
                val obj = Json.mapper.createObjectNode()
                node.properties().forEach { (name, value) -> obj.set(name, trim(value)) }
                obj
            }
            else -> node
        }
        val shortened = trim(root)
        return Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(shortened) to trimmed
    }
}
