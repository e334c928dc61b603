package app.explore

import com.altatix.automator.scan.AriaNode

/**
 * Reads a page's accessibility outline, as the browser writes it (`- heading "Shop" [level=1]`,
 * a link's `- /url: /items` under it), into its nodes, and knows the roles a person acts on.
 */
object AriaOutline {
    private val NODE = Regex("""^\s*- ([\w-]+)(?: "((?:[^"\\]|\\.)*)")?((?: \[[^\]]*])*)(?::\s*(.*))?$""")
    private val URL = Regex("""^\s*- /url:\s*(.+)$""")
    private val LEVEL = Regex("""\[level=(\d+)]""")
    private val ACTION_ROLES = setOf(
        "button", "link", "textbox", "searchbox", "combobox", "spinbutton", "checkbox", "radio", "switch", "slider",
        "tab", "menuitem", "menuitemcheckbox", "menuitemradio", "option", "listbox", "treeitem",
    )

    /** The outline's nodes in order: a role, its name (quoted, else the text after it), a heading's level, a link's url. */
    fun parse(outline: String): List<AriaNode> {
        val nodes = mutableListOf<AriaNode>()
        for (line in outline.lines()) {
            val url = URL.find(line)
            if (url != null) {
                val at = nodes.indexOfLast { it.role == "link" }
                if (at >= 0 && nodes[at].url == null) nodes[at] = nodes[at].copy(url = url.groupValues[1].trim())
                continue
            }
            val match = NODE.find(line) ?: continue
            val (role, quoted, attributes, text) = match.destructured
            val name = if (match.groups[2] != null) quoted.replace("\\\"", "\"").replace("\\\\", "\\") else text.trim()
            nodes += AriaNode(role, name, LEVEL.find(attributes)?.groupValues?.get(1)?.toInt())
        }
        return nodes
    }

    /** The roles a person acts on: buttons, links, fields, choices, tabs, menu items. */
    fun actionRoles(): Set<String> = ACTION_ROLES
}
