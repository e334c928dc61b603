/*
 * Filters walked use cases and turns each one into a web test case request built only from its
 * passed steps. A case is dropped if it has no passing check step, or if StepChecker flags any of
 * its steps against the facts. Steps are renumbered by the order in which their intents first
 * appear. Each step is paired with a fact from FactLocator, and the last check of each intent
 * decides that intent's basis.
 */
package app.explore

import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.automator.web.WebStep
import com.altatix.client.request.TestBasis
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestFact
import com.altatix.client.request.TestWebStep

/**
 * Turns walked use cases into test case requests built from their passed steps.
 */
object UseCaseCollector {

    /** The test of one walked use case at [origin], as the web explorer's replay asks for it. */
    fun toRequest(coverage: UseCaseCoverage, origin: String): TestCaseRequest? = buildRequest(coverage, null, origin = origin)

    /**
     * Keeps only coverages whose state is "walked" and whose verdict is not "not-supported". Any
     * coverage that buildRequest rejects is left out of the result.
     */
    fun buildRequests(
        coverages: List<UseCaseCoverage>,
        product: String?,
        facts: List<TestFact> = emptyList(),
        origin: String? = null,
    ): List<TestCaseRequest> =
        coverages
            .filter { it.state == "walked" && it.verdict != "not-supported" }
            .mapNotNull { buildRequest(it, product, facts, origin) }

    fun buildRequest(
        coverage: UseCaseCoverage,
        product: String?,
        facts: List<TestFact> = emptyList(),
        origin: String? = null,
    ): TestCaseRequest? {
        val passed = coverage.steps.filter { it.passed }
        if (passed.none { it.step.action in WebStep.CHECKS }) return null
        if (passed.any { StepChecker.checkStep(it.step, facts) != null }) return null

        // Distinct raw intents, kept in first-seen order. Each step's intent becomes its position
        // in this list, so raw intents 4, 4, 7 become 0, 0, 1.
        val intentIndexes = passed.map { it.intent }.distinct()
        val steps = passed.map { used ->
            val step = used.step
            val testStep = TestWebStep(
                step.action,
                step.role,
                step.name,
                step.value,
                intentIndexes.indexOf(used.intent),
                step.testId,
            )
            testStep.copy(fact = FactLocator.findForStep(testStep, facts))
        }
        // The list index serves as the intent here because step intents are already positions in
        // intentIndexes. An intent with no check step gets no basis.
        val basis = intentIndexes.mapIndexedNotNull { intent, _ ->
            val check = steps.lastOrNull { it.intent == intent && it.action in WebStep.CHECKS } ?: return@mapIndexedNotNull null
            when {
                check.fact != null -> TestBasis(intent, "fact", check.fact)
                else -> {
                    // A "{run}" placeholder in either the value or the name marks the expected
                    // text as "made"; otherwise it is "seen".
                    val expected = check.value.orEmpty() + check.name.orEmpty()
                    if (expected.contains("{run}")) TestBasis(intent, "made") else TestBasis(intent, "seen")
                }
            }
        }
        return TestCaseRequest(
            title = coverage.title,
            kind = "web",
            runner = product,
            origin = origin.orEmpty(),
            group = coverage.title,
            useCase = coverage.id,
            category = "happy path",
            intents = intentIndexes,
            screens = coverage.screens,
            web = steps,
            basis = basis,
            notes = listOfNotNull(
                "Written while exploring (${coverage.id}${coverage.persona?.let { ", as $it" }.orEmpty()}).",
                coverage.observed?.let { "Observed: $it" },
                coverage.expected?.let { "The code says: $it" },
            ).joinToString(" "),
        )
    }
}
