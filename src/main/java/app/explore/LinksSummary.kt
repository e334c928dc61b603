package app.explore

import com.altatix.testpilot.facts.OutlineNode
import com.altatix.testpilot.facts.ScreenOutline
import tools.jackson.databind.JsonNode

/**
 * The summary of one file's outline: its links and handlers and what it imports.
 */
class LinksSummary(private val testchat: testchat) {

    suspend fun runNode(node: JsonNode): String {
        val file = ArgReader.readString(node, "file")
        val outline: ScreenOutline? = testchat.activity?.collectOutline(file)
        // Keeps only nodes that lead somewhere or open something. With no activity or no outline,
        // the count is zero rather than an error.
        val relevant: List<OutlineNode> = outline?.nodes.orEmpty().filter { it.leadsTo != null || it.opens != null }

        return "${relevant.size} links and handlers in $file and what it imports.\n" +
            relevant.joinToString("\n") { "- ${it.said()}" }
    }
}
