package app.explore

import com.altatix.client.request.TestFact
import com.altatix.client.request.TestWebStep

/**
 * Matches steps and quoted text against file facts.
 */
object FactLocator {

    /**
     * Any listed quote mark may open or close, so mixed styles pair up. Quoted content must be 2
     * to 160 characters with no quote mark inside.
     */
    private val quotedRegex = Regex("[\"“'‘]([^\"”'’]{2,160})[\"”'’]")

    /** Strings quoted inside [text] (“a label”, "a message"). */
    fun quotedTexts(text: String): List<String> =
        quotedRegex.findAll(text).map { it.groupValues[1].trim() }.filter { it.isNotEmpty() }.toList()

    private val defaultKinds = setOf("text", "rule", "field", "testid")

    fun findByText(
        text: String?,
        facts: List<TestFact>,
        kinds: Set<String> = defaultKinds,
    ): TestFact? {
        if (text == null) return null
        val wanted = normalize(text)
        // Text that normalizes to nothing, such as whitespace or only trailing punctuation, would
        // otherwise match facts whose text also normalizes to empty.
        if (wanted.isEmpty()) return null
        return facts.firstOrNull { it.kind in kinds && normalize(it.text) == wanted }
    }

    /**
     * The fact a proposed step confirms: the test id for test-id steps,
     * otherwise its text or field name. null = nothing in the code confirms it.
     */
    fun findForStep(step: TestWebStep, facts: List<TestFact>): TestFact? {
        // A test id takes precedence over text and name and is compared exactly, without
        // normalizing.
        if (step.testId != null) {
            return facts.firstOrNull { it.kind == "testid" && it.text == step.testId }
        }
        return when {
            step.action == "see text" -> findByText(
                text = step.value, facts = facts,
                kinds = setOf("rule", "text"),
            )
            step.name != null -> findByText(
                text = step.name, facts = facts,
                kinds = setOf("text", "field"),
            )
            else -> null
        }
    }

    fun hasText(text: String, facts: List<TestFact>): Boolean = findByText(text, facts) != null

    /**
     * Example: "Email\n  Address:" becomes "email address".
     */
    private fun normalize(text: String): String =
        text.replace(Regex("\\s+"), " ").trim().trimEnd('.', ':', '*').lowercase()
}
