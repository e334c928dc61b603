package app.explore

/** Reads the text a string-literal node holds, unwrapped of its quotes. */
object LiteralText {

    private val stringTypes = setOf(
        "string", "template_string",
        "string_literal", "line_string_literal", "multi_line_string_literal",
    )
    private val fragmentTypes = setOf("string_fragment", "string_content")

    fun textOf(source: SourceFile, node: SyntaxNode): String? {
        if (node.kind !in stringTypes) return null
        if (node.children().isEmpty()) {
            // Quotes of any kind and count are trimmed from both ends, so `"hi"` gives hi and `""`
            // gives null.
            return source.text(node).trim('"', '\'', '`').takeIf { it.isNotEmpty() }
        }
        // Interpolated parts are replaced by an ellipsis; a literal that is only an ellipsis is dropped.
        return node.children()
            .joinToString("") { child ->
                if (child.kind in fragmentTypes || child.kind == "escape_sequence") source.text(child) else "…"
            }
            .trim()
            .takeIf { it.isNotEmpty() && it != "…" }
    }

    fun firstText(source: SourceFile, node: SyntaxNode): String? =
        node.descendants().firstNotNullOfOrNull { textOf(source, it) }

    /** Whether a literal reads like user-facing copy rather than an identifier or path. */
    fun isLabelLike(value: String): Boolean {
        // Text of 2 to 160 characters with a letter and an inner space counts as copy, e.g. "Sign
        // in".
        if (value.length in 2..160 && value.any { it.isLetter() } && value.trim().contains(' ')) return true
        // A short capitalised word counts unless it holds `_`, `/` or `.`, so "Settings" passes
        // and "Main.kt" fails.
        if (value.length in 2..40 && value.first().isUpperCase()) {
            return value.none { it == '_' || it == '/' || it == '.' }
        }
        return false
    }
}
