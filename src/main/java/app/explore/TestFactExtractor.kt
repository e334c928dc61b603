/*
 * Walks every node of one parsed JSX/TypeScript source and records TestFact entries of kinds text,
 * testid, field, rule and guard, plus the source strings of import statements. collectFacts first
 * builds a map from each label's htmlFor value to its text, then makes a single pass over all
 * descendants and dispatches on node type. Element facts feed into field facts for form-like tags,
 * which read that label map. Object pairs are tried as z/yup schema rules and go to route-guard
 * detection only when they are not rules. elementName, attributes and textContentOrNull are public
 * and also reached through the get* aliases.
 */
package app.explore

import com.altatix.client.request.TestFact

/**
 * Collects [TestFact]s from a parsed [SourceFile].
 */
internal object TestFactExtractor {

    /** Attributes whose text values are reported as visible text. */
    private val labelAttributes = setOf("aria-label", "title", "placeholder", "alt", "label")

    /** Attributes holding a test id. */
    val testIdAttributes = setOf("data-testid", "data-test-id", "data-test", "data-cy", "testID")

    /** Tags treated as form fields; any element whose name ends with one of these suffixes also counts. */
    private val inputTags = setOf("input", "textarea", "select")
    /**
     * Matched with contains and anchored at the end, so "EmailInput" or "Form.TextField" counts as
     * a field; it is case-sensitive.
     */
    private val fieldNameSuffixPattern = Regex("(Input|TextField|Field|Select|Textarea|TextArea|Checkbox|Switch|Combobox)$")

    /** Validation attributes listed in a field's details, in this order. */
    private val validationAttributes = listOf(
        "required", "minLength", "maxLength", "min", "max", "pattern", "step",
    )

    /** Captures the target path of a `redirect({ to: "..." })` call. */
    private val redirectTargetPattern = Regex("to\\s*:\\s*['\"`]([^'\"`]+)['\"`]")

    /**
     * Returns facts in tree-traversal order and imports in the order their statements appear.
     */
    fun collectFacts(
        path: String,
        source: SourceFile,
    ): Pair<List<TestFact>, List<String>> {
        val facts = mutableListOf<TestFact>()
        val imports = mutableListOf<String>()

        val elements = source.root().descendants().filter { it.isJsxElement() }.toList()
        // The map is built before the main pass so an input can find a label that appears later in
        // the file; with duplicate htmlFor values, toMap keeps the last label.
        val labelsByFor = elements
            .mapNotNull { element ->
                if (elementName(source, element) != "label") return@mapNotNull null
                val htmlFor = attributes(source, element)["htmlFor"] ?: return@mapNotNull null
                textContentOrNull(source, element)?.let { htmlFor to it }
            }
            .toMap()

        for (node in source.root().descendants()) {
            // addRuleFacts returns null for any pair that is not a z/yup chain, so a pair such as
            // `beforeLoad: () => {...}` falls through to the guard check; a pair never yields
            // both.
            when (node.getType()) {
                "pair" -> if (addRuleFacts(path, source, node, facts) == null) {
                    addRouteGuardFacts(path, source, node, facts)
                }
                "method_definition" -> addRouteGuardFacts(path, source, node, facts)
                "import_statement" -> node.childByFieldName("source")?.let { LiteralText.textOf(source, it) }?.let(imports::add)
                "jsx_element", "jsx_self_closing_element" ->
                    addElementFacts(path, source, node, labelsByFor, facts)
            }
        }

        return facts to imports
    }

    private fun addElementFacts(
        path: String,
        source: SourceFile,
        element: SyntaxNode,
        labelsByFor: Map<String, String>,
        facts: MutableList<TestFact>,
    ) {
        val tagName = elementName(source, element) ?: return
        val attrs = attributes(source, element)
        val text = textContentOrNull(source, element)
        val line = element.startLine()

        if (text != null && LiteralText.isLabelLike(text)) {
            // Marks text with interpolations, e.g. `<p>Hello {name}</p>` gives text "Hello" with
            // detail "p, with values".
            val suffix = if (element.hasExpressionChild()) ", with values" else ""
            facts += TestFact("text", path, line, text, "$tagName$suffix")
        }
        // Bare attributes come back from attributes() as "true", so they are excluded here rather
        // than reported as visible text.
        attrs.filterKeys { it in labelAttributes }
            .filter { (_, value) -> value != "true" && LiteralText.isLabelLike(value) }
            .forEach { (attr, value) -> facts += TestFact("text", path, line, value, "$tagName $attr") }

        // Only the first test-id attribute in source order is used; aria-label outranks inner
        // text, so `<button data-testid="save">Save</button>` gives value "save" and detail
        // `button "Save"`.
        attrs.entries.firstOrNull { it.key in testIdAttributes }?.let { (_, value) ->
            val label = attrs["aria-label"] ?: text
            facts += TestFact(
                "testid", path, line, value,
                listOfNotNull(tagName, label?.let { "\"$it\"" }).joinToString(" "),
            )
        }

        if (tagName in inputTags || tagName.contains(fieldNameSuffixPattern)) {
            addFieldFacts(path, source, element, tagName, attrs, labelsByFor, facts)
        }
    }

    private fun addFieldFacts(
        path: String,
        source: SourceFile,
        element: SyntaxNode,
        tagName: String,
        attrs: Map<String, String>,
        labelsByFor: Map<String, String>,
        facts: MutableList<TestFact>,
    ) {
        // These input types produce no field fact.
        if (attrs["type"] in setOf("hidden", "submit", "button", "reset")) return
        // Only a label that is a jsx_element with children qualifies; its direct text is used when
        // no htmlFor label matched the id.
        val wrappingLabel = element
            .ancestors()
            .firstOrNull { it.getType() == "jsx_element" && elementName(source, it) == "label" }
            ?.let { textContentOrNull(source, it) }
        // Sources are tried in this priority order; if none is present, the element yields no
        // field fact.
        val content = attrs["id"]?.let(labelsByFor::get)
            ?: wrappingLabel
            ?: attrs["label"]
            ?: attrs["aria-label"]
            ?: attrs["placeholder"]
            ?: attrs["name"]
            ?: return

        // An explicit type attribute always wins; otherwise the type is inferred, and the Checkbox
        // test is case-sensitive on the tag.
        val type = attrs["type"] ?: when {
            tagName.lowercase() == "textarea" -> "text"
            tagName.lowercase() == "select" -> "select"
            tagName.contains("Checkbox") -> "checkbox"
            else -> "text"
        }
        // For `<input type="email" name="email" placeholder="Email" required minLength={5} />` the
        // content is "Email" and the detail is "email · name email · required · minLength 5",
        // followed by a try entry only if SampleData returns a value.
        val meta = buildList {
            add(type)
            attrs["name"]?.takeIf { it != content }?.let { add("name $it") }
            validationAttributes.forEach { attr ->
                attrs[attr]?.let { add(if (it == "true") attr else "$attr $it") }
            }
            SampleData.sampleValue(type, attrs)?.let { add("try \"$it\"") }
        }.joinToString(" · ")
        facts += TestFact("field", path, element.startLine(), content, meta)
    }

    /**
     * The Unit? result works as a found flag: null means "not a rule", which tells the caller to
     * try the guard check.
     */
    private fun addRuleFacts(
        path: String,
        source: SourceFile,
        pair: SyntaxNode,
        facts: MutableList<TestFact>,
    ): Unit? {
        // Quotes are trimmed so `"email":` and `email:` give the same field name.
        val field = pair.childByFieldName("key")?.let(source::text)?.trim('"', '\'') ?: return null
        val value = pair.childByFieldName("value") ?: return null
        if (value.getType() != "call_expression") return null

        val (root, steps) = parseCallChain(source, value) ?: return null
        // A bare call such as `z(...)` has no steps and is rejected.
        if (root !in setOf("z", "yup") || steps.isEmpty()) return null

        steps.forEach { (method, args, message) ->
            message?.let {
                facts += TestFact(
                    "rule", path, pair.startLine(), it,
                    "$field: $method${if (args.isEmpty()) "" else " $args"}",
                )
            }
        }
        facts += TestFact(
            "rule", path, pair.startLine(), field,
            steps.joinToString(" · ") { (method, args) -> listOf(method, args).filter { it.isNotEmpty() }.joinToString(" ") },
        )
        return Unit
    }

    private fun addRouteGuardFacts(
        path: String,
        source: SourceFile,
        node: SyntaxNode,
        facts: MutableList<TestFact>,
    ): Unit? {
        // Object pairs carry the name under key and method definitions under name.
        val name = (node.childByFieldName("key") ?: node.childByFieldName("name"))?.let(source::text) ?: return null
        if (name != "beforeLoad" && name != "loader") return null
        val body = source.text(node)
        if (!body.contains("redirect(")) return null

        // Only the first redirect in the body is inspected, and only its first quoted `to:` value
        // is captured.
        val target = redirectTargetPattern.find(body.substringAfter("redirect("))?.groupValues?.get(1)
        val summary = target?.let { "Redirects to $it before the page loads" } ?: "Redirects before the page loads"
        // First line mentioning "if" hints at the guard's condition.
        val condition = body.lineSequence().firstOrNull { it.contains("if") }?.trim()?.take(120)
        // The condition can be null when no line contains "if"; the fact is still recorded.
        facts += TestFact("guard", path, node.startLine(), summary, condition)
        return Unit
    }

    /**
     * Walks from the outermost call inward, prepending each step so the result is in source order:
     * `z.string().min(1)` visits min, then string, then stops at z, giving ("z", [string, min]).
     * It returns null when the chain ends in anything other than an identifier.
     */
    private fun parseCallChain(source: SourceFile, start: SyntaxNode
    ): Pair<String, List<Triple<String, String, String?>>>? {
        val steps = ArrayDeque<Triple<String, String, String?>>()
        var node: SyntaxNode? = start
        while (node?.getType() == "call_expression") {
            val function = node.childByFieldName("function") ?: return null
            val arguments = node.childByFieldName("arguments")
            // A plain call such as `foo().bar()` ends here with root "foo" and the steps collected
            // so far.
            if (function.getType() != "member_expression") {
                return (function.takeIf { it.getType() == "identifier" }?.let(source::text))
                    ?.let { it to steps.toList() }
            }
            val method = function.childByFieldName("property")?.let(source::text) ?: return null
            val argValues = arguments?.children().orEmpty()
            // The message is the first argument that is a string literal or an object with a
            // literal message value.
            val message = argValues.firstNotNullOfOrNull { (LiteralText.textOf(source, it) ?: findErrorMessage(source, it)) }
            // Every other argument is kept as raw source, cut to 40 characters each.
            val args = argValues
                .filter { LiteralText.textOf(source, it) == null && findErrorMessage(source, it) == null }
                .joinToString(", ") { source.text(it).take(40) }
            steps.addFirst(Triple(method, args, message))
            node = function.childByFieldName("object")
            // Reaching the root identifier ends the walk; if the object is some other expression
            // that is not a call, the loop exits and the method returns null.
            if (node?.getType() == "identifier") return source.text(node) to steps.toList()
        }
        return null
    }

    private fun findErrorMessage(source: SourceFile, arg: SyntaxNode): String? {
        // Only object literals are searched, and the key text is compared raw, so a quoted
        // "message" key does not match.
        if (arg.getType() != "object") return null
        val messagePair = arg.children()
            .firstOrNull { it.getType() == "pair" && it.childByFieldName("key")?.let(source::text) == "message" }
        return messagePair?.childByFieldName("value")?.let { LiteralText.textOf(source, it) }
    }

    // The names the outline extractor calls these by.
    fun getElementName(source: SourceFile, node: SyntaxNode): String? = elementName(source, node)
    fun getAttributes(source: SourceFile, node: SyntaxNode): Map<String, String> = attributes(source, node)
    fun getText(source: SourceFile, node: SyntaxNode): String? = textContentOrNull(source, node)

    fun elementName(source: SourceFile, node: SyntaxNode): String? {
        // A jsx_element keeps its name on open_tag, while a self-closing element holds it
        // directly; a member-expression name such as Form.Input is returned whole.
        val openTag = if (node.getType() == "jsx_element") node.childByFieldName("open_tag") else node
        return (openTag?.childByFieldName("name") ?: openTag?.children()?.firstOrNull { it.getType() == "identifier" || it.getType() == "member_expression" })
            ?.let(source::text)
    }

    fun attributes(source: SourceFile, node: SyntaxNode): Map<String, String> {
        val openTag = if (node.getType() == "jsx_element") node.childByFieldName("open_tag") else node
        // Duplicate attribute names keep the last value because of toMap.
        return openTag?.children()
            ?.filter { it.getType() == "jsx_attribute" }
            ?.mapNotNull { attr ->
                val name = attr.children().firstOrNull()?.let(source::text) ?: return@mapNotNull null
                val valueNode = attr.children().getOrNull(1)
                // A bare attribute without a value counts as "true"; unresolvable values are skipped.
                val value = when {
                    valueNode == null -> "true"
                    // Expression values are kept only for a single literal, a number, true or
                    // false: maxLength={10} gives "10", and onChange={fn} is dropped.
                    valueNode.getType() == "jsx_expression" -> valueNode.children().singleOrNull()?.let { expr ->
                        LiteralText.textOf(source, expr)
                            ?: expr.takeIf { e -> e.getType() in setOf("number", "true", "false") }?.let(source::text)
                    }
                    else -> LiteralText.textOf(source, valueNode)
                } ?: return@mapNotNull null
                name to value
            }?.toMap() ?: emptyMap()
    }

    /**
     * Only direct jsx_text children count, with whitespace collapsed: `<p>Hello <b>x</b>
     * world</p>` gives "Hello world", and an empty result becomes null.
     */
    fun textContentOrNull(source: SourceFile, node: SyntaxNode): String? =
        node.children()
            .filter { it.getType() == "jsx_text" }
            .joinToString(" ") { source.text(it).trim() }
            .replace(Regex("\\s+"), " ")
            .trim()
            .takeIf { it.isNotEmpty() }

    /**
     * Only direct children are checked, so an expression nested inside a child element does not
     * count.
     */
    private fun SyntaxNode.hasExpressionChild(): Boolean = children().any { it.getType() == "jsx_expression" }

    private fun SyntaxNode.isJsxElement(): Boolean =
        getType() == "jsx_element" || getType() == "jsx_self_closing_element"
}
