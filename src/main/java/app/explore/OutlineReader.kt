package app.explore

import tools.jackson.databind.JsonNode

/** Reads a screen's outline: its elements, states and requests. */
internal class OutlineReader(
    private val engineer: EngineerSession,
) {
    /** A route the code declares, or a file itself. */
    suspend fun outlineOf(callArguments: JsonNode): String {
        // A file wins over a route. The route's fragment and then its query are cut off first, so
        // "/a?b#c" is matched as "/a". A route that matches no page fails like a missing one.
        val file =
            ArgReader.optionalString(callArguments, "file")
                ?: ArgReader
                    .optionalString(callArguments, "route")
                    ?.substringBefore('#')
                    ?.substringBefore('?')
                    ?.let { route -> PageSignals.findPage(route, engineer.pages)?.file }
                ?: throw ToolError("Give a route the code declares, or a file.")
        // Fails when there is no activity or no outline for the file.
        val outline =
            engineer.activity?.collectOutline(file)
                ?: throw ToolError("The code's outlines are not available here.")
        return "Outline of $file: ${outline.nodes.size} elements, " +
            "${outline.states.size} states, ${outline.calls.size} requests.\n${outline.lines()}"
    }
}
