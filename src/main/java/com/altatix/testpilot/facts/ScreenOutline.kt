package com.altatix.testpilot.facts

/**
 * What is known about a screen, held flat: the files it was read from, its elements, states, requests and imports.
 */
data class ScreenOutline(
    val files: List<String>,
    val nodes: List<OutlineNode> = emptyList(),
    val states: List<OutlineState> = emptyList(),
    val calls: List<CodeCall> = emptyList(),
    val imports: List<String> = emptyList(),
) {
    /**
     * Renders the outline as text lines. Elements with a condition, target, destination or test id come first;
     * plain elements fill what is left of [maxItems] and the ones cut are only counted.
     */
    fun lines(maxItems: Int = MAX_ITEMS): String {
        val substance = nodes.filter { it.condition != null || it.opens != null || it.leadsTo != null || it.testId != null }
        // Both groups keep the nodes' original order.
        val rest = (nodes - substance.toSet())
        // States and calls are always listed in full; elements get what remains, but never fewer than the
        // elements with substance (up to maxItems).
        val room =
            (maxItems - states.size - calls.size).coerceAtLeast(substance.size.coerceAtMost(maxItems))
        // Substance goes first so the cut falls on plain elements, unless substance alone exceeds
        // room. For example, with maxItems 150, 10 states, 5 calls and 40 substance, room is 135;
        // with 200 states, room is still 40.
        val kept = (substance + rest).take(room)
        val out = mutableListOf<String>()
        out.add("Read from: ${files.joinToString()}")
        if (nodes.isNotEmpty()) out.add("Elements (${nodes.size}):")
        kept.forEach { out.add("- ${it.said()}") }
        if (kept.size < nodes.size) {
            out.add("- … ${nodes.size - kept.size} more elements with no condition or handler left out; read_code the file to see them.")
        }
        if (states.isNotEmpty()) out.add("States shown instead:")
        states.forEach { out.add("- ${it.said()}") }
        if (calls.isNotEmpty()) out.add("Requests:")
        calls.forEach { out.add("- ${it.said()}") }
        return out.joinToString("\n")
    }

    companion object {
        const val MAX_ITEMS = 150
        val EMPTY = ScreenOutline(emptyList())
    }
}
