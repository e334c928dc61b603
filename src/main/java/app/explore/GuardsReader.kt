package app.explore

import tools.jackson.databind.JsonNode

/** Reads the guards and role checks across the pages' files. */
internal class GuardsReader(
    private val engineer: EngineerSession,
) {
    suspend fun guardsAndRoles(callArguments: JsonNode): String {
        // Only the first 80 distinct page files are scanned, each once. Without tools or activity
        // the matching list is empty.
        val guards =
            engineer.pages.map { it.file }.distinct().take(80).flatMap { file ->
                engineer.tools?.loadFacts(file)?.facts.orEmpty().filter { it.kind == "guard" }
            }
        // Role checks come from the states in each file's outline.
        val roles =
            engineer.pages.map { it.file }.distinct().take(80).flatMap { file ->
                engineer.activity
                    ?.fetchOutline(file)
                    ?.states
                    .orEmpty()
                    .filter { it.kind == "role" }
            }
        // Guards come before role checks. With neither, only the count line and its trailing
        // newline remain.
        return "${guards.size} guards and ${roles.size} role checks.\n" +
            (
                guards.map { "- guard ${it.file}:${it.line} ${it.text}${it.detail?.let { d -> " ($d)" }.orEmpty()}" } +
                    roles.map { "- ${it.said()}" }
            ).joinToString("\n")
    }
}
