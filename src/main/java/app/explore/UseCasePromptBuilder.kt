/*
 * Builds plain-text lines that describe use cases: first one line per use case a scan covered,
 * then one per use case the person added. Each covered use case is matched with the person's flow
 * for it, looked up by the use case's key. Only the parts that have a value are written.
 */
package app.explore

import com.altatix.client.response.TestUseCaseAdded
import com.altatix.client.response.TestUseCaseCoverage
import com.altatix.client.response.TestUseCaseFlow

/**
 * Turns the use cases a scan found and the person's additions into lines of text.
 */
object UseCasePromptBuilder {

    /** One line per covered use case, followed by one per use case the person added. */
    fun describeUseCases(
        coverage: List<TestUseCaseCoverage>,
        added: List<TestUseCaseAdded>,
        flows: Map<String, TestUseCaseFlow>
    ): List<String> =
        coverage.map { describeUseCase(it, flows[it.key]) } +
            added.map { a ->
                "\"${a.title}\" (added by the person${a.persona?.let { ", as $it" }.orEmpty()})" +
                    (a.notes?.let { ". What should happen, in their words: $it" }.orEmpty())
            }

    /**
     * Parts are appended in a fixed order, and each is written only when its value is non-null or
     * its list is non-empty, so a use case with just a title and a state gives the quoted title, a
     * dash and the state.
     */
    private fun describeUseCase(useCase: TestUseCaseCoverage, flow: TestUseCaseFlow?): String = buildString {
        append("\"${useCase.title}\"")
        useCase.persona?.let { append(" as $it") }
        append(" — ${useCase.state}")
        useCase.verdict?.let { append(", the code: $it") }
        useCase.start?.let { append("; starts at $it") }
        useCase.condition?.let { append("; shown when $it") }
        if (useCase.steps.isNotEmpty()) {
            // An intent that repeats anywhere in the walk is shown once, at its first place: open,
            // fill, open, submit gives open → fill → submit.
            append("; walked: ${useCase.steps.map { it.intent }.distinct().joinToString(" → ")}")
        }
        useCase.asked?.let { append("; what should happen, in the person's words (these win over the code's where they differ): $it") }
        useCase.expected?.let { append("; the code says: $it") }
        useCase.observed?.let { append("; seen: $it") }
        if (useCase.trace.isNotEmpty()) append("; through the code: ${useCase.trace.joinToString(" | ")}")
        if (useCase.differences.isNotEmpty()) {
            append("; app and code differ: ${useCase.differences.joinToString(" | ")}")
        }
        // When no flow has the use case's key, the flow is null and both flow parts are left out.
        // Inserted screens are listed by path, separated by joinToString's default comma.
        if (flow != null && flow.added.isNotEmpty()) {
            append(
                "; screens it goes through that the walk missed, as the person inserted them: " +
                    flow.added.joinToString { it.path }
            )
        }
        // Each link is written as from → to, with its label in parentheses when there is one, for
        // example a → b (next).
        if (flow != null && flow.links.isNotEmpty()) {
            append(
                "; the person's path between screens (theirs win over the walk's): " +
                    flow.links.joinToString {
                        "${it.fromPath} → ${it.toPath}${it.label?.let { l -> " ($l)" }.orEmpty()}"
                    }
            )
        }
    }
}
