package app.explore

import tools.jackson.databind.JsonNode

/**
 * A places search tool: runs the query and lists the places it finds.
 */
internal class PlacesQueryHandler(
    private val search: suspend (String) -> List<String>,
) {
    /**
     * With no hits the reply is "Found 0 places." followed by an empty line.
     */
    suspend fun runOn(callArguments: JsonNode): String {
        val query = ArgReader.requireString(callArguments, "query")
        val hits = search(query)
        return "Found ${hits.size} places.\n${hits.joinToString("\n")}"
    }
}
