package app.explore

import com.altatix.automator.api.ApiCase

/** The rules an API case keeps: which methods only read (all an observe case may send), and what the engine can run. */
object ObserveRules {
    private val READ_ONLY = setOf("GET", "HEAD", "OPTIONS")
    private val METHODS = READ_ONLY + setOf("POST", "PUT", "PATCH", "DELETE")

    /** The methods that only read. */
    fun readOnlyMethods(): Set<String> = READ_ONLY

    /** What keeps the engine from running [case], one sentence each. */
    fun caseProblems(case: ApiCase): List<String> = buildList {
        if (case.steps.isEmpty()) add("A case needs at least one step.")
        case.steps.forEachIndexed { i, step ->
            val at = "Step ${i + 1} (${step.name})"
            if (step.method !in METHODS) add("$at: ${step.method} is not an HTTP method.")
            if (!step.path.startsWith("/")) add("$at: the path starts with /.")
            if (step.json != null && step.body != null) add("$at: send a JSON or a plain body, not both.")
            (step.save.values + step.expect.json.map { it.path }).filterNot { it.startsWith("$") }
                .forEach { add("$at: $it is not a JSON path; start it with $.") }
        }
    }
}
