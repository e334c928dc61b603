/*
 * Compares a step's stored fact with the facts now read from its file and gives a verdict. A null
 * list means the file is gone ("outdated"). A same-kind, same-text fact means the code still
 * asserts it, so the app is at fault ("bug"). Otherwise the nearest same-kind fact with the same
 * detail head within 15 lines is offered, and the step is rewritten to target it.
 */
package app.explore

import com.altatix.client.request.TestFact
import com.altatix.client.request.TestWebStep
import com.altatix.client.response.TestDiagnosisResponse
import kotlin.math.abs

/**
 * Decides whether a FAILING test means the app is broken or the test is out of date.
 */
object TestDiagnoser {

    fun diagnose(
        stepNumber: Int,
        step: TestWebStep,
        current: List<TestFact>?,
    ): TestDiagnosisResponse? {
        // A step with no recorded fact cannot be judged, so the caller gets null instead of a
        // verdict.
        val stored = step.fact ?: return null
        val pointer = "${stored.file}:${stored.line}"
        if (current == null) {
            return TestDiagnosisResponse(
                "outdated",
                "${stored.file}, where “${stored.text}” was written, is gone: this step needs writing again.",
                stepNumber,
            )
        }

        // File and line are not compared, so a fact that only moved still counts as present.
        val same = current.firstOrNull { it.kind == stored.kind && it.text == stored.text }
        if (same != null) {
            return TestDiagnosisResponse(
                "bug",
                "The code still says “${same.text}” (${same.file}:${same.line}), " +
                    "and the app did otherwise: ${expectedWording(stored)}.",
                stepNumber,
                same,
            )
        }

        // Look for a fact of the same kind with the same detail head, nearby in case the code moved.
        val replacement = current
            .filter { it.kind == stored.kind && abs(it.line - stored.line) <= 15 }
            .filter { sameDetailHead(it, stored) }
            .minByOrNull { abs(it.line - stored.line) }

        return if (replacement == null) {
            TestDiagnosisResponse(
                "outdated",
                "“${stored.text}” is no longer in ${stored.file} " +
                    "(it was at $pointer): the test is out of date and this step needs writing again.",
                stepNumber,
            )
        } else {
            TestDiagnosisResponse(
                "outdated",
                "“${stored.text}” is no longer in ${stored.file}; the code now says " +
                    "“${replacement.text}” (line ${replacement.line}). The test is out of date, not the app.",
                stepNumber,
                replacement,
                retarget(step, stored, replacement),
            )
        }
    }

    private fun expectedWording(fact: TestFact) = when (fact.kind) {
        "rule" -> "this rule's message should have shown"
        "testid" -> "this element should have been there"
        else -> "this text should have been on the page"
    }

    private fun sameDetailHead(a: TestFact, b: TestFact): Boolean =
        headOf(a.detail) == headOf(b.detail)

    /**
     * "minLength 3" and "minLength,3" both give "minLength"; a null detail matches only another
     * null detail.
     */
    private fun headOf(detail: String?): String? = detail?.substringBefore(' ')?.substringBefore(',')

    private fun retarget(step: TestWebStep, stored: TestFact, replacement: TestFact): TestWebStep {
        val fact = replacement
        return when {
            // The rewritten field follows how the step found its fact: the test id, the value for
            // "see text" steps, otherwise the name.
            step.testId == stored.text -> step.copy(fact = fact, testId = fact.text)
            step.action == "see text" -> step.copy(fact = fact, value = fact.text)
            else -> step.copy(fact = fact, name = fact.text)
        }
    }
}
