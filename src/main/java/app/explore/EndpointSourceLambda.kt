package app.explore

import com.altatix.testpilot.scenario.ApiEndpoint
import tools.jackson.databind.JsonNode

class EndpointSourceLambda(private val testchat: testchat) {

    suspend fun runEndpoint(node: JsonNode): String {
        // An id such as "E3" picks the third endpoint; otherwise method and path look it up.
        val index = ArgReader.readStringOrNull(node, "id")?.removePrefix("E")?.toIntOrNull()

        // Ids are 1-based, so "E3" is index 2. An id out of range or unparsable falls back to the
        // method and path lookup.
        val endpoint: ApiEndpoint = (index?.let { testchat.endpoints2.getOrNull(it - 1) }
            ?: testchat.ledger.findEndpoint(
                ArgReader.readString(node, "method"),
                ArgReader.readString(node, "path")
            ))
            ?: throw ToolError("No endpoint matches: list_endpoints shows them.")
        // An unreadable file fails the call rather than returning a header with no source.
        val text = testchat.ask(endpoint.file)
            ?: throw ToolError("${endpoint.file} cannot be read.")
        return buildString {
            appendLine(
                "${endpoint.method} ${endpoint.path} (${endpoint.framework}) is handled at " +
                    "${endpoint.file}:${endpoint.line}."
            )
            append(SourceSnippets.excerptDeclaration(endpoint.file, text, endpoint.line))
        }
    }
}
