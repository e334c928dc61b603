package app.explore

import com.altatix.client.Json
import tools.jackson.databind.JsonNode

/**
 * Summarize a JSON response to its SHAPE — field names and types, never the values.
 *
 * Pure (parses with Jackson only); bounded by recursion depth and array sampling.
 */
object JsonShapeSummary {

    /**
     * The JSON shape for [json], or `null` if it isn't parseable JSON. Tries depth 3 down to 1 and
     * takes the first shape of at most 400 characters; failing that, the depth-0 shape.
     */
    fun summarizeJson(json: String): String? {
        val node = runCatching { Json.mapper.readTree(json) }.getOrNull() ?: return null
        // A missing node, meaning there was no content, is treated like unparseable input.
        if (node.isMissingNode) return null
        // Tries the deepest shape first. The depth-0 fallback still describes arrays, so an array
        // of objects comes out as "[3] {…}".
        return (3 downTo 1)
            .asSequence()
            .map { depth -> describeShapeToDepth(node, depth) }
            .firstOrNull { it.length <= 400 }
            ?: describeShape(node, depth = 0, maxDepth = 0)
    }

    /**
     * The REAL values of id-like fields, to carry along when the body itself is summarized away.
     *
     * Only fields named like identifiers (`id`, `*Id`, uuid, slug…). At most [max] distinct values
     * per field.
     */
    fun collectIdValues(json: String, max: Int = 5): Map<String, List<String>> {
        val root = runCatching { Json.mapper.readTree(json) }.getOrNull() ?: return emptyMap()
        val found = linkedMapOf<String, MutableList<String>>()
        fun visit(node: JsonNode, depth: Int) {
            // Root is depth 0, so nothing deeper than four levels is read.
            if (depth > 3) return
            when {
                node.isObject -> for ((key, value) in node.properties()) {
                    // Id-like keys with string or number values are recorded and not descended
                    // into. Every other value, including an id-like key holding an object, is
                    // visited.
                    if (idKey.matches(key) && (value.isString || value.isNumber)) {
                        val bucket = found.getOrPut(key) { mutableListOf() }
                        // Buckets are keyed by field name alone, so the same key at different
                        // paths shares one bucket. Values are deduplicated by their string form.
                        if (bucket.size < max && !bucket.contains(value.asString())) {
                            bucket.add(value.asString())
                        }
                    } else {
                        visit(value, depth + 1)
                    }
                }
                // Only the first 20 elements of each array are visited.
                node.isArray -> node.take(20).forEach { visit(it, depth + 1) }
                else -> Unit
            }
        }
        visit(root, depth = 0)
        return found
    }

    /**
     * Case-insensitive, so any name ending in "id" or "_id" matches, including "paid" and "KEY".
     */
    private val idKey = Regex("(?i)^(id|uuid|slug|key|\\w+Id|\\w+_id)$")

    private fun describeShapeToDepth(node: JsonNode, depth: Int): String = describeShape(node, depth = 0, maxDepth = depth)

    private fun describeShape(node: JsonNode, depth: Int, maxDepth: Int): String = when {
        node.isArray -> {
            val size = node.size()
            // Only the first element is described. An empty array is just "[0]".
            val firstKind = node.firstOrNull()?.let { " " + describeShape(it, depth + 1, maxDepth) }.orEmpty()
            "[$size]$firstKind"
        }
        node.isObject -> if (depth >= maxDepth) {
            "{…}"
        } else {
            // At most 12 fields, with ", …" marking that more exist.
            node.properties().take(12).joinToString(prefix = "{", postfix = if (node.size() > 12) ", …}" else "}") { (key, value) ->
                "$key: ${describeShape(value, depth + 1, maxDepth)}"
            }
        }
        node.isString -> "string"
        node.isNumber -> "number"
        node.isBoolean -> "boolean"
        node.isNull -> "null"
        else -> node.nodeType.name.lowercase()
    }
}
