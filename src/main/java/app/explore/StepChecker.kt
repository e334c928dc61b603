package app.explore

import com.altatix.automator.web.WebStep
import com.altatix.client.request.TestFact

/**
 * Reviews the name a test step finds its element by.
 *
 * A name that carries a record's data (a count, an id, an e-mail address, a date, an amount) changes
 * when that data does. Such a step is reported, unless it is found by a test id, holds the test's
 * own value through {run}, or matches what the test's facts already know.
 */
object StepChecker {

    /** What marks a name as holding a record's data. */
    private val dataPatterns = listOf(
        Regex("""\d{3,}"""),                     // three or more digits: a count or an id
        Regex("""[\w.+-]+@[\w-]+\.[\w.]+"""),    // an email address
        Regex("""\b\d{1,4}[-/.]\d{1,2}[-/.]\d{1,4}\b"""), // a date
        Regex("""\b[0-9a-f]{8}-[0-9a-f]{4}-"""), // the start of a uuid
        Regex("""[${'$'}€£¥]\s?\d"""),           // an amount
        Regex("""\d+[.,]\d{2}\b"""),             // a decimal
    )

    /** The actions whose names are checked. */
    private val actionVerbs = setOf("click", "fill", "select", "see", "press")

    /**
     * Returns null when the step passes, otherwise the message to show for it.
     */
    fun checkStep(step: WebStep, facts: List<TestFact>): String? {
        // A step without a name has nothing to check.
        val name = step.name ?: return null

        // A step found by its test id does not depend on its name.
        if (step.testId != null) return null

        // Only these actions are checked.
        if (step.action !in actionVerbs) return null

        // A name holding "{run}" already takes the test's own value.
        if ("{run}" in name) return null

        // A name that matches the test's facts is left alone.
        if (FactLocator.hasText(name, facts)) return null

        // A name like "Save" matches no pattern and passes; "Order 1042" is reported for its four
        // digits.
        if (dataPatterns.none { it.containsMatchIn(name) }) return null

        return "${step.role} \"$name\" is named by a record's data, which changes: find it by a " +
            "test id, by fixed text from the code, or by what this test made (write {run} where " +
            "the test's own value goes)."
    }
}
