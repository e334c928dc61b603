package app.explore

import tools.jackson.databind.JsonNode

/**
 * Read a file of the product: the excerpt around "line" when one is given,
 * else "limit" lines (120 by default) from "offset" (1 by default).
 */
internal suspend fun EngineerSession.readFileSlice(node: JsonNode): String {
    val file = JsonArgs.string(node, "file")
    // An unreadable path throws here, before the file is recorded as known.
    val content = ask(file)
        ?: throw ToolError(
            "$file cannot be read: give a path from the folder's root, as " +
                "code_routes or list_endpoints show.",
        )
    // Remember that this file was read.
    knownFiles += file
    // Prefer the excerpt around the given line; fall back to a plain slice.
    val line = JsonArgs.optionalInt(node, "line")
    if (line != null) {
        SourceSnippets.excerptDeclaration(file, content, line)?.let { return it }
    }
    val offset = JsonArgs.optionalInt(node, "offset") ?: 1
    val limit = JsonArgs.optionalInt(node, "limit") ?: 120
    return SourceSnippets.readLines(file, content, offset, limit)
}
