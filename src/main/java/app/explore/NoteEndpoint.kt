package app.explore

import tools.jackson.databind.JsonNode

/** Record what an endpoint answers. */
internal fun EngineerSession.noteEndpoint(node: JsonNode): String {
    ledger.note(
        method = JsonArgs.string(node, "method"),
        path = JsonArgs.string(node, "path"),
        answer = JsonArgs.string(node, "note"),
    )
    // Method and path are read again only to name them in the reply.
    val method = JsonArgs.optionalString(node, "method")
    val path = JsonArgs.optionalString(node, "path")
    return "Noted what $method $path answers."
}
