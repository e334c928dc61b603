package app.explore

import tools.jackson.databind.JsonNode

class PageArgLambda(private val testchat: testchat) {
    /**
     * With no page argument, page 1 is shown.
     */
    suspend fun runPage(node: JsonNode): String =
        testchat.endpointsPageText(ArgReader.readInt(node, "page") ?: 1)
}
