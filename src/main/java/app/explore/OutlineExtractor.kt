/*
 * Builds a ScreenOutline for a TSX, TypeScript or JavaScript source. The outline lists the JSX
 * elements that carry a role or test id, the early returns that render a state, the HTTP and query
 * calls, and the import paths. buildOutline checks the size and the language, parses the source,
 * then hands the tree to collectOutline. collectOutline visits each descendant once and sends it
 * by node type to a builder, which returns null to skip it. Any parse or collection failure falls
 * back to an outline that holds only the file name.
 */
package app.explore

import com.altatix.sourceparser.Language
import com.altatix.testpilot.facts.CodeCall
import com.altatix.testpilot.facts.OutlineNode
import com.altatix.testpilot.facts.OutlineState
import com.altatix.testpilot.facts.ScreenOutline

object OutlineExtractor {
    fun buildOutline(fileName: String, source: String): ScreenOutline {
        // Sources longer than 400,000 characters are never parsed; they get the files-only
        // outline.
        if (source.length > 400_000) return ScreenOutline(files = listOf(fileName))
        // Detection gets the file name and a lambda that yields at most the first 4,000 characters
        // of the source, through truncateSource.
        val lang = Language.detect(fileName) { truncateSource(source) }
        if (lang != Language.TSX && lang != Language.TYPESCRIPT && lang != Language.JAVASCRIPT) {
            return ScreenOutline(files = listOf(fileName))
        }
        // A thrown exception or a null result from the parser both end in the files-only outline.
        val file = runCatching {
            // Only TYPESCRIPT uses the "typescript" grammar; TSX and JAVASCRIPT sources are both
            // parsed with the "tsx" grammar.
            TreeParser.parse(if (lang == Language.TYPESCRIPT) "typescript" else "tsx", source)
        }.getOrNull() ?: return ScreenOutline(files = listOf(fileName))
        // A failure while collecting also falls back to the files-only outline, so the caller
        // never sees an exception from here.
        return runCatching { collectOutline(fileName, file) }
            .getOrElse { ScreenOutline(files = listOf(fileName)) }
    }

    private fun collectOutline(fileName: String, file: SourceFile): ScreenOutline {
        val nodes = mutableListOf<OutlineNode>()
        val states = mutableListOf<OutlineState>()
        val calls = mutableListOf<CodeCall>()
        val imports = mutableListOf<String>()
        // Nested elements are descendants too, so a parent and each of its children are judged on
        // their own.
        file.rootNode().descendants().forEach { node ->
            when (node.type()) {
                "jsx_element", "jsx_self_closing_element" -> if (nodes.size < 240) {
                    // The 240 cap counts nodes before deduplication, so the final list can be
                    // shorter; once reached, later JSX elements are skipped.
                    buildNode(fileName, file, node)?.let(nodes::add)
                }
                "if_statement" -> buildStateNode(fileName, file, node)?.let(states::add)
                "call_expression" -> buildCodeCall(fileName, file, node)?.let(calls::add)
                "import_statement" -> node.childByFieldName("source")
                    ?.let { LiteralText.textOf(file, it) }
                    ?.let(imports::add)
            }
        }
        // distinct removes entries that compare equal, in each list separately.
        return ScreenOutline(
            files = listOf(fileName),
            nodes = nodes.distinct(),
            states = states.distinct(),
            calls = calls.distinct(),
            imports = imports.distinct()
        )
    }

    private fun buildNode(fileName: String, file: SourceFile, node: SyntaxNode): OutlineNode? {
        // An element whose name can't be read is skipped.
        val tag = TestFactExtractor.getElementName(file, node) ?: return null
        val attributes = TestFactExtractor.getAttributes(file, node)
        // When several test-id attributes exist, the first one in the map's iteration order wins.
        val testId = attributes.entries
            .firstOrNull { it.key in TestFactExtractor.testIdAttributes }
            ?.value
        // The role comes from an explicit role attribute, then the first matching ROLE_RULES
        // entry, then the input type. For example, <input type="number"> gives "spinbutton", while
        // type="hidden" gives null and keeps the element only if it has a test id.
        val role = attributes["role"] ?: ROLE_RULES.firstOrNull { (pattern) -> pattern.matches(tag) }?.second
            ?: if (tag == "input") inputRole(attributes["type"]) else null
        if (role == null && testId == null) return null

        // The name is tried in this order: aria-label, then the element's text if label-like, then
        // the first text child for the roles in CONTENT_NAMED_ROLES, then title, label and
        // placeholder.
        var name = attributes["aria-label"]
            ?: TestFactExtractor.getText(file, node)?.takeIf(LiteralText::isLabelLike)
        if (name == null && role in CONTENT_NAMED_ROLES) name = firstTextChild(file, node)
        name = name ?: attributes["title"] ?: attributes["label"] ?: attributes["placeholder"]
        // An element with no name and no test id survives only as a dialog, tabpanel or menu. An
        // unlabelled button without a test id is dropped.
        if (name == null && testId == null && role !in ANCHOR_ROLES) return null

        val handler = findHandlerInfo(file, node)
        // href counts only on links or <a> tags; a handler's navigation target is the last resort.
        val navigatesTo = attributes["to"]
            ?: attributes["href"]?.takeIf { role == "link" || tag == "a" }
            ?: handler.first
        // With no setter call in a handler, the trigger family is used. AlertDialogTrigger gives
        // "alertdialog" and then "dialog", and DropdownMenuTrigger gives "menu". After that comes
        // aria-haspopup, unless it is "false".
        val opens = handler.second
            ?: TRIGGER_PATTERN.matchEntire(tag)?.groupValues?.get(1)?.lowercase()
                ?.replace("alertdialog", "dialog")?.replace("dropdownmenu", "menu")
            ?: attributes["aria-haspopup"]?.takeIf { it != "false" }
        // The value note also applies to AccordionContent and CollapsibleContent, not only to tab
        // panels.
        val tabValue = if (PANEL_PATTERN.matches(tag)) attributes["value"]?.let { "tab $it" } else null
        val whenShown = extractCondition(file, node)
        // The tab note and the guard condition are joined with " and ", cut to 120 characters, and
        // become null when both are absent.
        val stateNote = listOfNotNull(tabValue, whenShown).joinToString(" and ")
            .takeIf { it.isNotEmpty() }
            ?.take(120)
        // An element kept only for its test id is reported with role "element".
        return OutlineNode(
            role = role ?: "element",
            name = name,
            file = fileName,
            line = node.line(),
            testId = testId,
            condition = stateNote,
            leadsTo = navigatesTo,
            opens = opens
        )
    }

    /** Maps an `<input type=...>` to its implicit ARIA role; hidden inputs get none. */
    private fun inputRole(type: String?): String? = when (type) {
        // Both a missing type and an unlisted type count as textbox.
        null -> "textbox"
        "checkbox", "radio" -> type
        "button", "submit", "reset", "image" -> "button"
        "hidden" -> null
        "number" -> "spinbutton"
        "search" -> "searchbox"
        else -> "textbox"
    }

    private fun firstTextChild(file: SourceFile, node: SyntaxNode): String? {
        // drop(1) skips the node itself, and only the next 80 descendants are searched, so text
        // deep inside a large subtree is missed.
        return node.descendants().drop(1).take(80).firstNotNullOfOrNull { child ->
            if (!child.isJsxText) null
            else child.normalizedText(file)
                .takeIf { it.isNotEmpty() && LiteralText.isLabelLike(it) }
        }
    }

    /** Looks through event handler attributes for a navigation target and a state setter call. */
    private fun findHandlerInfo(file: SourceFile, node: SyntaxNode): Pair<String?, String?> {
        // A paired element keeps its attributes on open_tag, while a self-closing element holds
        // them directly; with no open tag, both results are null.
        val openTag = (if (node.type() == "jsx_element") node.childByFieldName("open_tag") else node)
            ?: return null to null
        var navigatesTo: String? = null
        var opens: String? = null
        // Only attributes named in EVENT_HANDLER_NAMES are searched, and every call nested in
        // their values is checked in descendant order.
        openTag.children()
            .filter { it.type() == "jsx_attribute" }
            .filter { attribute -> attribute.children().firstOrNull()?.let(file::text) in EVENT_HANDLER_NAMES }
            .flatMap { attribute -> attribute.descendants().filter { it.isCallExpression } }
            .forEach { call ->
                val callee = call.childByFieldName("function")?.let(file::text)?.replace(Regex("\\s+"), "") ?: ""
                // The first match of each kind wins. For onClick={() => setOpen(true)}, opens
                // becomes "setOpen(true)" and navigatesTo stays null.
                if (navigatesTo == null && NAVIGATION_PATTERN.matches(callee)) {
                    navigatesTo = extractNavTarget(file, call)
                } else if (opens == null && SETTER_PATTERN.matches(callee)) {
                    // The whole call is stored with its whitespace collapsed, at most 60
                    // characters.
                    opens = file.text(call).replace(Regex("\\s+"), " ").take(60)
                }
            }
        return navigatesTo to opens
    }

    private fun extractNavTarget(file: SourceFile, call: SyntaxNode): String? {
        val args = call.childByFieldName("arguments")?.children().orEmpty()
        // The first argument child that LiteralText.textOf turns into text is the target, for
        // example the path in navigate("/home").
        args.firstNotNullOfOrNull { LiteralText.textOf(file, it) }?.let { return it }
        // Failing that, an options object is searched for a to, pathname or href key, as in
        // navigate({ pathname: "/x" }).
        val navOptions = args.firstOrNull { it.type() == "object" } ?: return null
        return navOptions.children().firstOrNull { pair ->
            pair.type() == "pair" && pair.childByFieldName("key")?.let(file::text) in setOf("to", "pathname", "href")
        }?.childByFieldName("value")?.let { LiteralText.textOf(file, it) }
    }

    /** Collects the conditions guarding a node up to its enclosing function, outermost first. */
    private fun extractCondition(file: SourceFile, node: SyntaxNode): String? {
        // Hints are gathered innermost first and reversed at the end.
        val hints = mutableListOf<String>()
        var previous = node
        for (current in node.ancestors()) {
            // The climb stops at the nearest enclosing function, so conditions outside the
            // component are ignored.
            if (current.type() in FUNCTION_NODE_TYPES) break
            when (current.type()) {
                "if_statement" -> {
                    // Only the then-branch adds a hint; an element in the else-branch of an if
                    // gets none.
                    if (previous == current.childByFieldName("consequence")) {
                        current.childByFieldName("condition")?.let { hints += file.text(it).normalizeWhitespace().removeSurrounding("(", ")") }
                    }
                }
                "ternary_expression" -> {
                    val condition = current.childByFieldName("condition")?.let(file::text)?.normalizeWhitespace()
                    if (condition != null) {
                        // For {isOpen ? <Dialog/> : <Button/>}, Dialog gets "isOpen" and Button
                        // gets "not (isOpen)".
                        if (previous == current.childByFieldName("consequence")) hints += condition
                        else if (previous == current.childByFieldName("alternative")) hints += "not ($condition)"
                    }
                }
                "binary_expression" -> {
                    val left = current.childByFieldName("left")
                    val right = current.childByFieldName("right")
                    // Only the right operand of && counts: user && <Menu/> gives "user", while a
                    // || <X/> adds nothing.
                    if (left != null && right != null && previous == right && file.sourceBetween(left, right).trim() == "&&") {
                        hints += file.text(left).normalizeWhitespace()
                    }
                }
            }
            // previous tracks the child on the path from the node, so each branch check compares
            // against the correct child.
            previous = current
        }
        // For a && (b ? <X/> : null), X collects ["b", "a"], which reverses to "a and b".
        return hints.asReversed().joinToString(" and ").takeIf { it.isNotEmpty() }
    }

    private fun buildStateNode(fileName: String, file: SourceFile, node: SyntaxNode): OutlineState? {
        val consequence = node.childByFieldName("consequence") ?: return null
        // Only the first return statement in the then-branch is examined.
        val returnStatement = consequence.descendants().firstOrNull { it.type() == "return_statement" } ?: return null
        val betweenStatements = returnStatement.ancestors().takeWhile { it != node }
        // A return that sits inside a callback nested in the branch belongs to that callback, so
        // the if statement is rejected.
        if (betweenStatements.any { it.type() in FUNCTION_NODE_TYPES }) return null
        val renders = returnStatement.descendants().firstOrNull { it.isJsxElement }
        // A null anywhere inside the returned expression counts as returning null.
        val returnsNull = returnStatement.descendants().any { it.type() == "null" }
        if (renders == null && !returnsNull) return null
        // Only early returns inside a function (component) count.
        if (node.ancestors().none { it.type() in FUNCTION_NODE_TYPES }) return null
        // The condition's whitespace is collapsed, its outer parentheses are stripped, and it is
        // cut to 120 characters.
        val condition = node.childByFieldName("condition")?.let(file::text)?.normalizeWhitespace()?.removeSurrounding("(", ")")?.take(120) ?: return null
        // The checks run in order and the first match wins. if (!isAdmin) return null is "role",
        // and if (isLoading) return <Spinner/> is "loading".
        val kind = when {
            ROLE_CHECK_PATTERN.containsMatchIn(condition) -> "role"
            ERROR_PATTERN.containsMatchIn(condition) -> "error"
            LOADING_PATTERN.containsMatchIn(condition) -> "loading"
            EMPTY_PATTERN.containsMatchIn(condition) -> "empty"
            else -> "condition"
        }
        // The shown text is the first text child, then the element's text, then "<Tag>"; a null
        // return, or none of these, gives "nothing".
        val renderedText = renders?.let {
            firstTextChild(file, it)
                ?: TestFactExtractor.getText(file, it)
                ?: TestFactExtractor.getElementName(file, it)?.let { text -> "<$text>" }
        } ?: "nothing"
        return OutlineState(
            kind = kind,
            condition = condition,
            shows = renderedText,
            file = fileName,
            line = node.line()
        )
    }

    private fun buildCodeCall(fileName: String, file: SourceFile, node: SyntaxNode): CodeCall? {
        val callee = node.childByFieldName("function") ?: return null
        val args = node.childByFieldName("arguments")?.children().orEmpty()
        val firstText = args.firstOrNull()?.let { LiteralText.textOf(file, it) }
        val calleeText = file.text(callee).replace(Regex("\\s+"), "")
        // Fetch-style calls return here even when no URL is found, so they never reach the checks
        // below.
        if (calleeText == "ofetch" || calleeText == "fetch" || calleeText == "\$fetch") {
            // fetch("/api/users", { method: "post" }) becomes POST /api/users; without a method
            // key it is GET.
            return firstText?.takeIf { it.looksLikeUrl() }?.let { url ->
                val method = args.getOrNull(1)
                    ?.takeIf { it.type() == "object" }
                    ?.children()
                    ?.firstOrNull { it.type() == "pair" && it.childByFieldName("key")?.let(file::text) == "method" }
                    ?.childByFieldName("value")
                    ?.let { LiteralText.textOf(file, it) }
                    ?.uppercase()
                    ?: "GET"
                CodeCall(method, url, fileName, node.line())
            }
        }
        if (callee.type() == "member_expression") {
            val property = callee.childByFieldName("property")?.let(file::text)?.lowercase()
            // Only the last dotted segment is tested, so this.api.post("/x") matches on "api".
            val receiver = callee.childByFieldName("object")?.let(file::text)?.substringAfterLast('.')
            // The property is lowercased first, so .GET and .get both match.
            if (property in HTTP_METHODS && receiver != null && HTTP_CLIENT_PATTERN.matches(receiver)) {
                return firstText?.takeIf { it.looksLikeUrl() }?.let {
                    CodeCall(property!!.uppercase(), it, fileName, node.line())
                }
            }
        }
        if (calleeText in QUERY_HOOKS) {
            // The key comes from an options object's queryKey, otherwise from the first array or
            // string argument. useQuery({ queryKey: ['user', id] }) gives QUERY ['user', id], at
            // most 80 characters.
            val queryKey = args.firstOrNull { it.type() == "object" }
                ?.children()
                ?.firstOrNull { it.type() == "pair" && it.childByFieldName("key")?.let(file::text) == "queryKey" }
                ?.childByFieldName("value")
                ?: args.firstOrNull { it.type() == "array" || it.type() == "string" }
            return queryKey?.let {
                CodeCall("QUERY", file.text(it).normalizeWhitespace().take(80), fileName, node.line())
            }
        }
        return null
    }

    private fun String.looksLikeUrl(): Boolean =
        startsWith("/") || startsWith("http") || startsWith("…/") || contains("/api")

    private val SyntaxNode.isJsxElement: Boolean
        get() = type() == "jsx_element" || type() == "jsx_self_closing_element"

    private val SyntaxNode.isJsxText: Boolean
        get() = type() == "jsx_text"

    private val SyntaxNode.isCallExpression: Boolean
        get() = type() == "call_expression"

    /** Source text between the end of [start] and the beginning of [end]. */
    private fun SourceFile.sourceBetween(start: SyntaxNode, end: SyntaxNode): String {
        // Overlapping or touching nodes give an empty string.
        if (end.startByte <= start.endByte) return ""
        // The offsets are byte positions into the source bytes and are decoded as UTF-8.
        return String(source, start.endByte, end.startByte - start.endByte, Charsets.UTF_8)
    }

    private fun String.normalizeWhitespace(): String = replace(Regex("\\s+"), " ").trim()

    private fun truncateSource(source: String): String = source.take(4_000)

    private fun SyntaxNode.normalizedText(file: SourceFile): String =
        file.text(this).normalizeWhitespace()

    private val FUNCTION_NODE_TYPES = setOf(
        "arrow_function",
        "function_declaration",
        "function_expression",
        "method_definition",
        "function"
    )

    private val HTTP_METHODS = setOf("get", "post", "put", "patch", "delete", "head")
    /**
     * The match is case-insensitive and covers the whole name, so userApi, apiClient and $api all
     * count as HTTP clients.
     */
    private val HTTP_CLIENT_PATTERN = Regex("""(?i)^(axios|ky|http|https|api|\${'$'}api|client|request|fetcher|instance|\w*api|\w*client|\w*http)$""")
    private val QUERY_HOOKS = setOf("useQuery", "useSuspenseQuery", "useInfiniteQuery", "queryOptions", "useSWR")
    private val LOADING_PATTERN = Regex("""(?i)loading|pending|isFetching|!data\b|!\w+Data\b""")
    private val ERROR_PATTERN = Regex("""(?i)error|isError|failed|notFound""")
    private val EMPTY_PATTERN = Regex("""(?i)\.length\s*===?\s*0|!\w+(\?)?\.length|empty|\bnone\b""")
    /**
     * buildStateNode checks this pattern before the error, loading and empty patterns.
     */
    private val ROLE_CHECK_PATTERN = Regex("""(?i)role|admin|permission|can[A-Z]\w*|isOwner|hasRole|allowed|isStaff|isManager|plan|feature|flag""")

    /**
     * The first matching entry wins. TabsTrigger becomes "tab" before the \w*Trigger button rule,
     * while DialogTrigger falls through to "button" and DialogTitle matches \w*Title as a heading.
     */
    private val ROLE_RULES = listOf(
        Regex("^(a|Link|NavLink|Anchor)$") to "link",
        Regex("^(Tab|TabsTrigger|TabTrigger)$") to "tab",
        Regex("^(TabPanel|TabsContent|TabContent)$") to "tabpanel",
        Regex("^(dialog|Dialog|DialogContent|AlertDialog|AlertDialogContent|Modal|ModalContent|Sheet|SheetContent|Drawer|DrawerContent)$") to "dialog",
        Regex("^(Menu|DropdownMenu|DropdownMenuContent|MenuList|ContextMenuContent)$") to "menu",
        Regex("^(MenuItem|DropdownMenuItem|ContextMenuItem|MenubarItem)$") to "menuitem",
        Regex("^(option|SelectItem|Option|ComboboxOption)$") to "option",
        Regex("^(select|Select|SelectTrigger|Combobox|Autocomplete)$") to "combobox",
        Regex("^(h[1-6]|Heading|Title|\\w*Title|PageHeader)$") to "heading",
        Regex("^(textarea|Textarea|TextArea|Input|TextField)$") to "textbox",
        Regex("^(Checkbox)$") to "checkbox",
        Regex("^(Switch)$") to "switch",
        Regex("^(summary)$") to "button",
        Regex("^(button|Button|IconButton|\\w*Trigger|\\w*Button)$") to "button",
    )

    private val TRIGGER_PATTERN = Regex("^(Dialog|AlertDialog|Sheet|Drawer|Popover|DropdownMenu|Menu|ContextMenu|Select|Collapsible|Accordion|Tooltip|HoverCard)Trigger$")
    private val CONTENT_NAMED_ROLES = setOf("dialog", "tabpanel", "menu", "button", "link", "tab", "menuitem", "heading")
    /**
     * These are the roles that stay in the outline even with no name and no test id.
     */
    private val ANCHOR_ROLES = setOf("dialog", "tabpanel", "menu")
    private val PANEL_PATTERN = Regex("^(TabPanel|TabsContent|TabContent|AccordionContent|CollapsibleContent)$")
    private val EVENT_HANDLER_NAMES = setOf("onClick", "onSelect", "onPress", "onValueChange", "onOpenChange", "onChange")
    private val NAVIGATION_PATTERN = Regex("^(navigate|router\\.(push|replace|navigate)|history\\.push|redirect|goto|navigateTo|location\\.assign)$")
    /**
     * This matches state setter names such as setOpen or setActiveTab.
     */
    private val SETTER_PATTERN = Regex("^set[A-Z]\\w*$")

}
