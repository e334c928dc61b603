package app.explore

import tools.jackson.databind.JsonNode

/** Maps the items of a JSON array, as model answers give them. */
object JsonArrayMapper {
    /** [transform] of each item of [node], in order, when it is an array; anything else (missing included) gives none. */
    fun <T> mapElements(node: JsonNode, transform: (JsonNode) -> T): List<T> =
        if (node.isArray) node.values().map(transform) else emptyList()
}
