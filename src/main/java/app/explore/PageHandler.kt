package app.explore

import tools.jackson.databind.JsonNode

class PageHandler(private val testchat: testchat) {
    /**
     * As with endpoints, no page argument means page 1.
     */
    suspend fun runPageHandler(node: JsonNode): String =
        testchat.routesPageText(ArgReader.readInt(node, "page") ?: 1)
}
