package app.explore

import tools.jackson.databind.JsonNode

/** Reads a file's facts, and what it imports. */
internal class FactsReader(
    private val engineer: EngineerSession,
) {
    suspend fun factsOf(callArguments: JsonNode): String {
        val file = ArgReader.requiredString(callArguments, "file")
        // One level deep: the file and what it imports.
        val facts =
            engineer.tools
                ?.loadAll(listOf(file), 1)
                ?.flatMap { it.facts } ?: emptyList()
        // Only the first 120 facts are listed: 150 facts give 120 lines and a note of 30 more.
        // Without tools the count is 0 rather than an error.
        return "${facts.size} facts in $file and what it imports.\n" +
            facts.take(120).joinToString("\n") { fact ->
                val detail = fact.detail?.let { " ($it)" }.orEmpty()
                "- ${fact.kind} ${fact.file}:${fact.line} \"${fact.text}\"$detail"
            } +
            if (facts.size > 120) {
                "\n- … ${facts.size - 120} more: code_facts on one imported file at a time"
            } else {
                ""
            }
    }
}
