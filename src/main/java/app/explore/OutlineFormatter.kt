package app.explore

/** Shows a page's accessibility outline to an agent: all of it, or one region, a page of lines at a time. */
object OutlineFormatter {
    /** The lines shown at once. */
    private const val PAGE_LINES = 200

    /**
     * The [page] (from 1) of [outline]'s lines; with a [region], of the lines under the first line
     * that names it (that line and the ones indented under it).
     */
    fun format(outline: String, region: String?, page: Int): String {
        var lines = outline.trimEnd().lines()
        if (region != null) {
            val wanted = region.trim().removePrefix("- ").trim()
            val at = lines.indexOfFirst { it.trim().removePrefix("- ").contains(wanted) }
            if (at < 0) return "No line of the outline names $region: look again without a region."
            val indent = lines[at].indexOfFirst { !it.isWhitespace() }
            val end = (at + 1 until lines.size).firstOrNull { i ->
                lines[i].isNotBlank() && lines[i].indexOfFirst { !it.isWhitespace() } <= indent
            } ?: lines.size
            lines = lines.subList(at, end)
        }
        val pages = maxOf(1, (lines.size + PAGE_LINES - 1) / PAGE_LINES)
        val shown = page.coerceIn(1, pages)
        val text = lines.drop((shown - 1) * PAGE_LINES).take(PAGE_LINES).joinToString("\n")
        return if (pages == 1) text else "$text\n(page $shown of $pages: look again with page ${if (shown < pages) shown + 1 else 1} for more)"
    }
}
