package com.altatix.testpilot.facts

import com.altatix.automator.scan.AriaNode
import com.altatix.automator.web.PageElement

/**
 * Lines one [ScreenOutline] up against the elements a live scan surfaced on the same
 * screen.
 *
 * An element is matched by test id first, then by role and text, then by text alone.
 * A [dataDriven] element was seen on the page but answers to nothing in the outline,
 * so it is never a target. [missing] is outline elements no part of the page answers to.
 *
 * @property matched the outline and the page agreeing on one element
 * @property missing what the code renders here that the page does not show yet
 * @property dataDriven what is on screen but not found in the code
 */
data class ScreenAlignment(
    val matched: List<AlignedElement>,
    val missing: List<OutlineNode>,
    val dataDriven: List<AriaNode>,
) {

    /** A readable summary of the alignment, each list cut to [maxItems] entries. */
    fun lines(maxItems: Int = MAX_SAID): String = buildString {
        if (missing.isNotEmpty()) {
            appendLine("What the code renders here that the page does not show yet:")
            missing.take(maxItems).forEach { appendLine("- ${it.said()}") }
            if (missing.size > maxItems) {
                appendLine("- … ${missing.size - maxItems} more; screen_outline shows them all")
            }
        }

        if (matched.isNotEmpty()) {
            appendLine("Matched to the code (${matched.size}): ${matched.take(maxItems).joinToString(", ") {
                "${it.role} \"${it.name}\" ${it.code.file}:${it.code.line}"
            }}${if (matched.size > maxItems) ", and ${matched.size - maxItems} more" else ""}")
        }

        if (dataDriven.isNotEmpty()) {
            appendLine("Data, not in the code (never a target): ${dataDriven.take(maxItems).joinToString(", ") {
                "${it.role} \"${it.name}\""
            }}${if (dataDriven.size > maxItems) ", and ${dataDriven.size - maxItems} more" else ""}")
        }
    }.trimEnd()

    companion object {

        private const val MAX_SAID = 30

        /**
         * The roles an outline node must have to be reported as missing.
         */
        private val LOOKED_FOR = setOf(
            "button", "link", "tab", "tabpanel", "dialog", "menu", "menuitem",
            "option", "combobox", "heading", "textbox", "searchbox", "checkbox",
            "switch", "radio", "spinbutton",
        )

        /**
         * @param nodes the elements a live scan surfaced
         * @param elements the page elements on the device
         * @param outline the screen's authored code
         */
        fun align(nodes: List<AriaNode>, elements: List<PageElement>, outline: ScreenOutline): ScreenAlignment {
            // Blank names are dropped and repeats collapsed; every index in spokenFor points into
            // this list.
            val alive = nodes.filter { it.name.isNotBlank() }.distinct()
            val spokenFor = HashSet<Int>()
            val found = LinkedHashSet<OutlineNode>()
            val matched = mutableListOf<AlignedElement>()

            for (node in outline.nodes.filter { it.testId != null }) {
                val page = elements.firstOrNull { it.testId == node.testId } ?: continue
                found.add(node)

                // Claims the first unclaimed scan node with the same text so it is not reported as
                // data. The match is recorded even when no scan node agrees.
                val claimedIndex = alive.indices.firstOrNull { index ->
                    index !in spokenFor &&
                        sameText(alive[index].name, page.name) &&
                        // A page element without a role matches any role.
                        (page.role == null || alive[index].role == page.role)
                }
                if (claimedIndex != null) spokenFor.add(claimedIndex)

                // The outline role stands in when the page element has none.
                matched.add(AlignedElement(page.role ?: node.role, page.name, node, "test id"))
            }

            // Role-and-text runs before text alone, so a scan node that also agrees on role is
            // claimed first.
            matchByPredicate(alive, spokenFor, outline, found, matched, "role and text") { a, n ->
                a.role == n.role && textsMatch(n.name!!, a.name)
            }
            matchByPredicate(alive, spokenFor, outline, found, matched, "text") { a, n ->
                textsMatch(n.name!!, a.name)
            }

            val missing = outline.nodes
                .filter { it !in found && it.role in LOOKED_FOR }
                .filter { it.name != null || it.testId != null || it.role in setOf("dialog", "tabpanel", "menu") }
                .distinctBy { listOf(it.role, it.name, it.testId, it.condition) }

            val dataDriven = alive.indices.filter { it !in spokenFor }.map { alive[it] }

            return ScreenAlignment(matched, missing, dataDriven)
        }

        /**
         * Whether text lifted off the device reads as text put in the code. Both are
         * whitespace-normalised, lowercased and stripped of trailing `.`, `:` and `*`.
         * A name written with a `…` matches any text that holds its fragments in order.
         */
        fun textsMatch(a: String, b: String): Boolean {
            val x = norm(a)
            val y = norm(b)
            if (x.isEmpty() || y.isEmpty()) return false
            // Only the code-side text may carry an elision; one in device text is compared
            // literally.
            if ('…' !in x) return x == y

            // The fragments only have to appear, in order, around the elision.
            val pieces = x.split('…').map { it.trim() }
            // An elision alone, such as "…", leaves only empty fragments and matches nothing.
            if (pieces.all { it.isEmpty() }) return false
            // The whole text must match, so "sign in … account" matches "sign in to your account"
            // but not "please sign in to your account".
            return Regex(pieces.joinToString(".*") { Regex.escape(it) }).matches(y)
        }

        private fun sameText(a: String, b: String): Boolean = norm(a) == norm(b)

        private fun matchByPredicate(
            alive: List<AriaNode>,
            spokenFor: MutableSet<Int>,
            outline: ScreenOutline,
            found: MutableSet<OutlineNode>,
            matched: MutableList<AlignedElement>,
            kind: String,
            matches: (AriaNode, OutlineNode) -> Boolean,
        ) {
            for (index in alive.indices) {
                if (index in spokenFor) continue

                val act = alive[index]
                // n.name!! in the predicates holds because of the null check here. One outline
                // node may back several scan nodes, including one already found by test id.
                val authored = outline.nodes.firstOrNull { it.name != null && matches(act, it) } ?: continue
                spokenFor.add(index)
                found.add(authored)
                matched.add(AlignedElement(act.role, act.name, authored, kind))
            }
        }

        // "Save  changes." becomes "save changes". Trimming runs again once the trailing marks go, so
        // "Email *" reads "email".
        private fun norm(value: String): String =
            value.replace(Regex("\\s+"), " ").trim().trimEnd('.', ':', '*').trim().lowercase()
    }
}
