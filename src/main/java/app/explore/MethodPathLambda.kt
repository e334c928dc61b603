package app.explore

import tools.jackson.databind.JsonNode

class MethodPathLambda(
    private val handler: testchat,
    private val function: suspend () -> String
) {
    /**
     * The function runs again on every call, so its text is never reused.
     */
    suspend fun runMethodPath(node: JsonNode): String = handler.readContract(
        function(),
        ArgReader.readString(node, "method"),
        ArgReader.readString(node, "path")
    )
}
