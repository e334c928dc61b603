/*
 * Removes duplicate facts by kind, file, text and detail, then keeps at most `limit` of them. When
 * `sorted` is set, the facts are ordered rule, guard, field, testid, text, with unknown kinds
 * last, and keep their input order within each kind. Labels are 1-based positions in this final
 * list, so `label`, `findByLabel` and `toLines` agree only because `facts` is fixed at
 * construction.
 */
package app.explore

import com.altatix.client.request.TestFact

/**
 * A numbered table of facts: each fact gets a short label (F1, F2, …) that
 * can be named instead of retyping its text.
 */
class FactTable(
    facts: List<TestFact>,
    limit: Int = 160,
    sorted: Boolean = true,
) {

    val facts: List<TestFact> =
        facts
            .distinctBy { it.kind to it.file to it.text to it.detail }
            .let { if (sorted) it.sortedWith(KindComparator()) else it }
            .take(limit)

    /** [facts], as the planner reads them. */
    fun entries(): List<TestFact> = facts

    fun label(index: Int): String = "F${index + 1}"

    fun findByLabel(label: String?): TestFact? {
        // Accepts forms such as "f3", "[F3]" or " F3 "; "F0" becomes index -1 and a label past the
        // end gives null through getOrNull.
        val n = label?.trim()
            ?.trim('[', ']')
            ?.uppercase()
            ?.removePrefix("F")
            ?.toIntOrNull()
            ?: return null
        return facts.getOrNull(n - 1)
    }

    fun toLines(): List<String> = facts.mapIndexed { index, fact ->
        val detail = fact.detail?.let { " ($it)" }.orEmpty()
        "${label(index)} ${fact.kind} ${fact.file}:${fact.line} \"${fact.text}\"$detail"
    }

    private class KindComparator : Comparator<TestFact> {
        override fun compare(lhs: TestFact, rhs: TestFact): Int =
            compareValues(rank(lhs.kind), rank(rhs.kind))

        private fun rank(kind: String): Int =
            kindOrder.indexOf(kind).takeIf { it >= 0 } ?: kindOrder.size
    }

    companion object {
        private val kindOrder = listOf("rule", "guard", "field", "testid", "text")
    }
}
