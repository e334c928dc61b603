package app.explore

import com.altatix.testpilot.knowledge.AppKnowledge
import com.altatix.testpilot.knowledge.UseCaseRecord

/**
 * Finds the use cases in the record that a text is about.
 *
 * The text and each use case are split into lower-case words of more than two letters, with a
 * trailing "s" dropped. A use case scores one for each of its words that starts, or is the start
 * of, a word of the text. Persona and area, when given, must match, ignoring case.
 */
object UseCaseFinder {

    private val wordPattern = Regex("[a-z0-9]+")

    fun find(
        knowledge: AppKnowledge,
        text: String,
        persona: String? = null,
        area: String? = null,
    ): List<UseCaseRecord> {
        // If the text gives no words, every use case that passes persona and area is returned, in
        // the record's order.
        val wanted = wordsOf(text)

        // The index is kept only to break ties in score.
        return knowledge.useCases
            .withIndex()
            .map { (index, u) -> index to u }
            .filter { (_, u) ->
                (persona == null || u.persona.equals(persona, ignoreCase = true)) &&
                    (area == null || u.area.equals(area.trim('/'), ignoreCase = true))
            }
            .let { candidates ->
                val scored =
                    candidates
                        .map { (index, u) ->
                            val haystack = listOfNotNull(u.title, u.start, u.persona, u.observed, u.expected)
                                .joinToString(" ") +
                                " " +
                                u.steps.joinToString(" ")
                            // Both sides are sets, so each distinct word scores once; "inv" in the
                            // text matches "invoice" in the use case.
                            val hits = wordsOf(haystack).count { word ->
                                wanted.any { it.startsWith(word) || word.startsWith(it) }
                            }
                            Triple(index, u, hits)
                        }
                        .filter { wanted.isEmpty() || it.third > 0 }

                // Best match first; ties in the record's own order.
                scored.sortedWith(
                    Comparator<Triple<Int, UseCaseRecord, Int>> { a, b -> compareValues(b.third, a.third) }
                        .thenBy { it.first }
                )
                    .map { it.second }
            }
    }

    /**
     * "Orders of 2 users" gives {"order", "user"}. The "s" goes before the length test, so "bus"
     * becomes "bu" and is dropped.
     */
    private fun wordsOf(text: String): Set<String> =
        wordPattern.findAll(text.lowercase()).map { it.value.removeSuffix("s") }.filter { it.length > 2 }.toSet()
}
