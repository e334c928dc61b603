package app.explore

import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.SourceExcerpt

// Ranks parsed endpoints by relevance to a query and slices the relevant
// code regions out of their source files.
internal object EndpointRanker {

    private val tokenPattern = Regex("[a-z0-9]+")

    // Orders endpoints by how many of their path tokens prefix-match a query token,
    // keeping the original order on ties.
    fun rank(endpoints: List<ApiEndpoint>, query: String): List<ApiEndpoint> {
        val tokens = tokenize(query)
        return endpoints.withIndex()
            .sortedWith(
                compareByDescending<IndexedValue<ApiEndpoint>> {
                    // Prefix matching in both directions lets "acc" match "account". For
                    // "/api/orders/{id}", the tokens are {"api","order"}, because "id" is too
                    // short.
                    tokenize(it.value.path).count { pt -> tokens.any { token -> token.startsWith(pt) || pt.startsWith(token) } }
                }.thenBy { it.index },
            )
            .map { it.value }
    }

    // Slices relevant regions out of the source files: the whole file when short,
    // otherwise a window from a little above the first endpoint to a bit past the last.
    // Capped by file count and a shared character budget.
    suspend fun buildExcerpts(endpoints: List<ApiEndpoint>, read: suspend (String) -> String?): List<SourceExcerpt> {
        val maxChars = 48_000
        val maxFiles = 6
        var budget = maxChars
        val excerpts = mutableListOf<SourceExcerpt>()
        for ((file, group) in endpoints.groupBy { it.file }) {
            if (excerpts.size >= maxFiles || budget <= 0) break
            // Files that cannot be read are skipped and do not count toward maxFiles.
            val text = read(file) ?: continue
            val lines = text.lines()
            val start: Int
            val end: Int
            if (lines.size <= 300) {
                start = 1
                end = lines.size
            } else {
                val first = group.minOf { it.line }
                val last = group.maxOf { it.line }
                start = maxOf(first - 20, 1)
                end = minOf(last + 100, lines.size)
            }
            // An endpoint line past the end of a file that has since shrunk leaves nothing to cut.
            if (start > end) continue
            // Clipped to the remaining budget, so the last excerpt may be cut mid-line; a zero
            // budget stops the loop on the next file.
            val excerpt = lines.subList(start - 1, end).joinToString("\n").take(budget)
            excerpts += SourceExcerpt(file, start, end, excerpt)
            budget -= excerpt.length
        }
        return excerpts
    }

    // Lowercased alphanumeric words with a trailing "s" removed, keeping those longer than two characters.
    private fun tokenize(text: String): Set<String> =
        tokenPattern.findAll(text.lowercase())
            .map { it.value.removeSuffix("s") }
            .filter { it.length > 2 }
            .toSet()
}
