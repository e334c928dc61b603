package app.explore

import app.explore.TestChatService.AgentToolkit
import tools.jackson.databind.JsonNode

/** Tool handler: read a page of the app, or one region of it. */
internal class OpenPageHandler(
    private val toolkit: AgentToolkit,
    private val agent: TestChatService,
) {
    suspend fun runOpenPage(node: JsonNode): String {
        val path = ArgReader.string(node, "path").trim()
        // The path must be relative to the origin. A full address is rejected.
        if (!path.startsWith("/")) {
            throw ToolError("Give a path from /, not an address: the app is at ${toolkit.currentResponse.origin}.")
        }
        val region = ArgReader.optionalString(node, "region")
        val summary = agent.store.sendChatMessage(
            key = toolkit.currentResponse.id,
            origin = toolkit.currentResponse.origin,
            path = path,
            access = agent.openSession(toolkit.project.id, toolkit.currentResponse.origin),
            region = region,
            page = ArgReader.optionalInt(node, "page") ?: 1,
        )
        // Only whole-page reads are stored, not region reads.
        if (region == null) toolkit.conversation.pages[path] = summary
        return summary
    }
}
