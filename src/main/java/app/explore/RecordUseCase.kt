package app.explore

import com.altatix.client.response.TestApiUseCase
import com.altatix.testpilot.apiexplore.ApiUseCaseFound
import tools.jackson.databind.JsonNode

/**
 * Owns the checks that keep a record honest: ownership of the cited calls, and
 * that a flow passes something between its steps.
 */
internal class RecordUseCase(private val run: ApiExploreAgent.ExploreRun) {
    /** Validates and stores a use case the model described, or refuses it. */
    suspend fun recordNode(node: JsonNode): String {
        val title = ArgReader.requireString(node, "title")
        val calls = ArgReader.stringList(node, "calls")
        // Every cited id must match a call the run made. This runs before the verdict is read, so
        // it applies to "not-tried" too.
        val unknown = calls.filterNot { id -> run.calls.any { it.id == id } }
        if (unknown.isNotEmpty()) {
            throw ToolError("No call ${unknown.joinToString()}: give the ids call_api answered with.")
        }
        val verdict = ArgReader.requireString(node, "verdict")
        // A "not-tried" verdict is recorded without the dependency checks.
        if (verdict != "not-tried") {
            // Only distinct ids count, so citing one call twice is still a single call.
            if (calls.distinct().size < 2) {
                throw ToolError(
                    "A use case is a flow of calls that depend on each other; one call alone is a test of " +
                        "an endpoint. Walk the flow it is part of, then record it.",
                )
            }
            // Some proof that the calls depend on each other: a recorded link
            // between two of them, or a write read back by a later GET.
            val ids = calls.toSet()
            val linked = run.links.any { it.from in ids && it.to in ids }
            val made = calls.mapNotNull { id -> run.calls.firstOrNull { it.id == id } }
            // Order is the order the ids were cited, not the order the calls ran. A write cited
            // before a GET counts even if the GET ran first.
            val readBack = made.withIndex().any { (index, call) ->
                call.method !in ExploreRequestGuard.safeMethods && made.drop(index + 1).any { it.method == "GET" }
            }
            if (!linked && !readBack) {
                throw ToolError(
                    "These calls do not depend on each other: none used what another answered, and no write " +
                        "was read back. A use case passes data along: an id from a list to its item, a record " +
                        "made and then read.",
                )
            }
        }
        // Ids follow the count: with two use cases recorded, this one is "u3".
        val useCase = TestApiUseCase(
            id = "u${run.useCases.size + 1}",
            title = title,
            persona = ArgReader.optionalString(node, "persona"),
            calls = calls,
            expected = ArgReader.optionalString(node, "expected"),
            trace = ArgReader.stringList(node, "trace"),
            verdict = verdict,
            notes = ArgReader.optionalString(node, "notes"),
        )
        run.useCases += useCase
        run.callback(ApiUseCaseFound(useCase))
        return "Recorded ${useCase.id}: ${title}, ${calls.size} calls, $verdict. " +
            "${run.useCases.size} use cases so far."
    }
}
