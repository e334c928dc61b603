package app.explore

import com.altatix.automator.scan.CodeProof
import com.altatix.sourceparser.Language

/**
 * Line-numbered excerpts of a source file, sized to the declaration that encloses a given line,
 * and [CodeProof]s built from that declaration.
 *
 * The **enclosing-declaration finder** ([findDeclarationRange]) lets `read_code` return an excerpt
 * of a declaration and say how much is off-screen, instead of dumping the whole file.
 *
 * The **resolver** half: given a file and a 1-based line, find the smallest declaration node whose
 * span contains that line, and hand back its 1-based inclusive `(startLine, endLine)` span.
 * [buildCodeProof] renders that span as a [CodeProof].
 */
object SourceSnippets {

    /**
     * `read_code`'s whole path: size the answer to the span around the asked line instead of
     * shipping the file. Resolve the enclosing declaration, and if it fits in [maxLines] return it
     * WHOLE, line-numbered. If it does not, return the FIRST [maxLines] of it and SAY how much is
     * left and where to page on. With no enclosing declaration, return [maxLines] lines around [line].
     */
    fun excerptDeclaration(fileName: String, source: String, line: Int, maxLines: Int = 120): String {
        val sourceLines = source.lines()
        val range = findDeclarationRange(fileName, source, line)
        if (range != null) {
            val (start, end) = range
            if (end - start + 1 <= maxLines) {
                return formatLines(fileName, sourceLines, start, end, "the declaration holding line $line")
            }
            // This is the last line shown. For example, start 50 with maxLines 120 shows 50–169,
            // and paging resumes at offset 170.
            val shown = start + maxLines - 1
            return formatLines(
                fileName,
                sourceLines,
                start,
                shown,
                "the first $maxLines lines of the declaration holding line $line (lines $start–$end)",
            ) + "\nRead on with read_code offset=${shown + 1} to see the rest of it."
        }
        val from = (line - maxLines / 3).coerceAtLeast(1)
        return formatLines(
            fileName,
            sourceLines,
            from,
            (from + maxLines - 1).coerceAtMost(sourceLines.size),
            "lines around $line",
        )
    }

    /**
     * A PLAIN window of lines: `read_code` when the agent asked to page. No declaration resolution.
     * Bounded at 360 so one call cannot become the whole file.
     */
    fun readLines(fileName: String, source: String, line: Int, count: Int): String {
        val sourceLines = source.lines()
        // source.lines() always has at least one element, and the lower bound of 1 keeps the clamp
        // range valid.
        val start = line.coerceIn(1, sourceLines.size.coerceAtLeast(1))
        // Between 1 and 360 lines, whatever count was asked.
        val length = count.coerceIn(1, 360)
        val end = (start + length - 1).coerceAtMost(sourceLines.size)
        val more =
            if (end < sourceLines.size) "\nRead on with read_code offset=${end + 1}." else ""
        return formatLines(fileName, sourceLines, start, end, "lines $start–$end") + more
    }

    /** The 1-based inclusive span of the smallest declaration holding [line], or null if none is found. */
    fun findDeclarationRange(fileName: String, source: String, line: Int): Pair<Int, Int>? {
        val tree = parseTree(fileName, source) ?: return null
        return findEnclosingNode(tree.rootNode, line)?.let { it.startLine to it.endLine }
    }

    private fun formatLines(
        fileName: String,
        lines: List<String>,
        from: Int,
        to: Int,
        what: String,
    ): String = buildString {
        appendLine("$fileName, $what: returned lines $from–$to of ${lines.size}.")
        // Numbers are 1-based and the list is 0-based, hence n - 1.
        for (n in from..to) appendLine("${n.toString().padStart(5)}  ${lines[n - 1]}")
    }.trimEnd()

    /**
     * A [CodeProof] for [line]: the enclosing declaration with its name and span, or, when there is
     * no syntax tree or no declaration, the 12 lines either side of [line]. Null when [line] is not
     * in the file.
     */
    fun buildCodeProof(fileName: String, source: String, line: Int, maxLines: Int): CodeProof? {
        val lines = source.lines()
        // A line outside 1..size gives no proof at all, rather than an empty one.
        if (line < 1 || line > lines.size) return null
        val tree = parseTree(fileName, source)
        val node = tree?.let { findEnclosingNode(it.rootNode, line) }
        if (tree == null || node == null) {
            val from = (line - 12).coerceAtLeast(1)
            val to = (line + 12).coerceAtMost(lines.size)
            val reason = if (tree == null) "no syntax tree for this file: lines $from–$to around line $line" else "line $line is in no declaration: lines $from–$to around it"
            return CodeProof(fileName, line, null, from, to, "($reason)\n" + numberLines(lines, from, to), maxLines)
        }
        return CodeProof(
            fileName,
            line,
            nodeName(tree, node),
            node.startLine,
            node.endLine,
            renderNode(tree, node, lines, line),
            maxLines,
        )
    }

    /**
     * The parsed tree for a file, or null when its language is not recognized or parsing fails.
     */
    private fun parseTree(fileName: String, source: String): SourceFile? {
        // The language is guessed from the name and the first 4_000 characters.
        val language = Language.detect(fileName) { source.take(4_000) } ?: return null
        // TSX and JavaScript both parse with the tsx grammar.
        val key = when (language) {
            Language.TSX, Language.JAVASCRIPT -> "tsx"
            Language.TYPESCRIPT -> "typescript"
            else -> language.id
        }
        // A parser exception becomes null, so callers fall back to line windows.
        return runCatching { TreeParser.parse(key, source) }.getOrNull()
    }

    private val identifierTypes = setOf(
        "identifier",
        "type_identifier",
        "simple_identifier",
        "property_identifier",
    )

    /** Node types that count as a declaration. */
    private val declarationPattern = Regex(
        "^(function_declaration|function_definition|method_definition|method_declaration|" +
            "constructor_declaration|class_declaration|class_definition|object_declaration|" +
            "interface_declaration|lexical_declaration|variable_declaration|" +
            "export_statement|decorated_definition|function_item|property_declaration)$",
    )

    /** The shortest multi-line declaration below [parent] that contains [line]. */
    private fun findEnclosingNode(parent: SyntaxNode, line: Int): SyntaxNode? {
        var best: SyntaxNode? = null
        for (child in parent.children) {
            if (child.startLine > line || child.endLine < line) continue
            // A declaration inside the child that holds the line (a method in a class) comes first.
            val candidate = findEnclosingNode(child, line)
                ?: child.takeIf { it.endLine > it.startLine && declarationPattern.matches(it.type) }
            // Strictly shorter wins, so on equal spans the earlier node is kept.
            if (candidate != null && (best == null || candidate.endLine - candidate.startLine < best.endLine - best.startLine)) {
                best = candidate
            }
        }
        return best
    }

    /**
     * Name a declaration for the caption: its `name` field, else the first of the next 40 nodes
     * that is a `name` field or an identifier. A missing name is `null`.
     */
    private fun nodeName(tree: SourceFile, node: SyntaxNode): String? {
        node.childByFieldName("name")?.let { return tree.nodeText(it) }
        // Looks at up to 40 named children: a Kotlin `fun foo(` has its name first.
        val byShape = node.children().take(40).firstOrNull { child ->
            child.fieldName == "name" || child.type in identifierTypes
        } ?: return null
        val text = tree.nodeText(byShape) ?: return null
        // Long or multi-line text is not taken as a name.
        return text.takeIf { it.length <= 120 && '\n' !in it }
    }

    /**
     * When a node is longer than 150 lines, print its spine instead: the lines before the first
     * statement of its body, the first line of every statement, the statement holding [line] in
     * full, and the node's last line. A shortened statement is marked with its span.
     */
    private fun renderNode(tree: SourceFile, node: SyntaxNode, lines: List<String>, line: Int): String {
        // Nodes of up to 150 lines are printed whole, with no spine.
        if (node.endLine - node.startLine + 1 <= 150) return numberLines(lines, node.startLine, node.endLine)

        // The `body` field, else the last multi-line named child; then drill through
        // single-child wrappers down to the node holding the statements.
        val withBody = node.childByFieldName("body") ?: node.namedChildren.lastOrNull {
            it.endLine - it.startLine >= 1
        } ?: return numberLines(lines, node.startLine, node.endLine)
        var body = withBody
        while (true) {
            val wrapper = body.namedChildren.filter { !it.isExtra }
            // Stop drilling when the body has several non-extra named children, or when its only
            // one is single-line; either way, its children are the statements.
            if (wrapper.size != 1 || wrapper[0].endLine <= wrapper[0].startLine) break
            body = wrapper[0]
        }
        val statements = body.namedChildren.filter { !it.isExtra }

        val out = StringBuilder()
        val headEnd = (statements.firstOrNull()?.startLine ?: body.startLine + 1) - 1
        out.append(numberLines(lines, node.startLine, headEnd)).append('\n')

        for (child in statements) {
            // The statement holding [line] is printed whole. Every other statement gets only its
            // first line, with its span appended when it covers more than one line.
            if (child.startLine <= line && child.endLine >= line) {
                out.append(numberLines(lines, child.startLine, child.endLine)).append('\n')
            } else {
                val size = if (child.endLine > child.startLine) "   … (lines ${child.startLine}–${child.endLine}: read_code at line ${child.startLine} for the whole of it)" else ""
                out.append(numberLines(lines, child.startLine, child.startLine) + size).append('\n')
            }
        }
        val tail = (statements.lastOrNull()?.endLine ?: node.endLine) + 1
        // Both clamps go to node.endLine, so this prints exactly the node's last line, whatever
        // tail is.
        out.append(numberLines(lines, tail.coerceAtMost(node.endLine).coerceAtLeast(node.endLine), node.endLine))
        return out.toString().trimEnd()
    }

    /**
     * An empty range gives "", such as a head when the first statement starts on the node's own
     * first line.
     */
    private fun numberLines(lines: List<String>, from: Int, to: Int): String = if (to < from) "" else (from..to).joinToString("\n") { n -> "${n.toString().padStart(5)}  ${lines[n - 1]}" }
}
