package app.explore

import com.altatix.client.request.TestFact

/**
 * A fast, deterministic first pass: walks one source file for declarative rule-looking
 * structures.
 *
 * Recognizes:
 * - constraint annotations (Jakarta Bean Validation: @NotBlank, @Size, …),
 * - security annotations (@PreAuthorize, @RolesAllowed, …),
 * - assertion calls (require/check/requireNotNull/checkNotNull) with a message in a trailing lambda,
 * - inline authentication gates (`authenticate()`),
 * - error throws mapping a failure to a status code.
 */
internal object RuleFactScanner {

    // Jakarta Bean Validation constraint annotations.
    private val validationAnnotations = setOf(
        "NotBlank", "NotEmpty", "NotNull",
        "Email", "Size", "Min", "Max",
        "Pattern", "Positive", "PositiveOrZero",
        "Negative", "NegativeOrZero",
        "Past", "PastOrPresent", "Future", "FutureOrPresent", "DecimalMin", "DecimalMax", "Length", "Range", "URL", "Digits", "AssertTrue", "AssertFalse",
    )

    // Method-security annotations that gate an operation.
    private val securityAnnotations = setOf(
        "PreAuthorize", "Secured", "RolesAllowed", "Authenticated", "PermitAll", "DenyAll",
    )

    // The annotation itself with its simple name and raw arguments, e.g.
    // `@Size(min = 8, message = "...")` -> ("Size", "min = 8, message = \"...\"").
    private val annotationPattern = Regex("^@(?:\\w+:)?([\\w.]+)\\s*(?:\\((.*)\\))?$", RegexOption.DOT_MATCHES_ALL)

    // A literal `message = "..."` constraint message.
    private val messagePattern = Regex("message\\s*=\\s*\"([^\"]*)\"")

    // Kotlin assertion/contract helpers.
    private val assertionFunctions = setOf("require", "check", "requireNotNull", "checkNotNull")

    // Syntax node types for annotations; names and arguments are parsed from source text.
    private const val ANNOTATION = "annotation"
    private const val MARKER_ANNOTATION = "marker_annotation"

    // Declarations a rule annotation can decorate, used to pull the field/parameter name out of the
    // surrounding node.
    private val declarationTypes = setOf(
        "class_parameter", "parameter", "property_declaration", "formal_parameter",
        "field_declaration", "function_declaration", "method_declaration", "class_declaration",
    )

    // Status constant names -> the numeric code they answer as. Both spellings of 422 are matched.
    private val httpStatusCodes = mapOf(
        "BAD_REQUEST" to 400,
        "UNAUTHORIZED" to 401,
        "FORBIDDEN" to 403,
        "NOT_FOUND" to 404,
        "CONFLICT" to 409,
        "GONE" to 410,
        "UNPROCESSABLE_ENTITY" to 422,
        "UNPROCESSABLE_CONTENT" to 422,
        "TOO_MANY_REQUESTS" to 429,
    )

    // Exception names that read like a deliberate client-error answer (`BadRequestException`,
    // `ValidationException`, `Forbidden`, ...).
    private val exceptionNamePattern = Regex("BadRequest|Validation|Conflict|Forbidden|NotFound|Unauthori[sz]ed|IllegalArgument|Refus|Invalid|Unprocessable")

    // A bare 4xx status-code literal when no constant spells the code; only looked for after the
    // throw's opening parenthesis.
    private val statusCodePattern = Regex("\\b4\\d\\d\\b")

    fun collectFacts(path: String, file: SourceFile): List<TestFact> {
        val facts = mutableListOf<TestFact>()
        // Every node is checked, so facts come out in traversal order. An empty list means nothing
        // rule-like was found.
        for (node in file.root().descendants()) {
            when (node.type()) {
                ANNOTATION, MARKER_ANNOTATION -> collectAnnotation(path, file, node, facts)
                "call_expression" -> collectCall(path, file, node, facts)
                "jump_expression", "throw_statement" -> collectThrow(path, file, node, facts)
            }
        }
        return facts
    }

    private fun collectAnnotation(
        path: String,
        file: SourceFile,
        node: SyntaxNode,
        facts: MutableList<TestFact>,
    ) {
        // The pattern accepts an optional use-site target (`@field:Size`), a qualified name and
        // multi-line arguments. Text that does not fit it, such as unbalanced parentheses, yields
        // no fact.
        val match = annotationPattern.find(file.text(node).trim()) ?: return
        // A qualified name is cut to its simple name, so
        // `@jakarta.validation.constraints.NotBlank` is matched as `NotBlank`. Without parentheses
        // the argument group is empty, not null.
        val name = match.groupValues[1].substringAfterLast('.')
        val arguments = match.groupValues[2].trim()
        val target = declarationName(file, node)
        when {
            name in validationAnnotations -> {
                // Summary falls back from the literal message to the decorated name to the bare
                // annotation name. For example, `@Size(min = 8, message = "too short")` on
                // `password` gives summary "too short" and detail `password: @Size(min = 8,
                // message = "too short")`.
                val annotation = "@$name" + if (arguments.isEmpty()) "" else "($arguments)"
                facts += TestFact(
                    kind = "rule",
                    file = path,
                    line = node.line(),
                    text = messagePattern.find(arguments)?.groupValues?.get(1) ?: target ?: name,
                    detail = listOfNotNull(target, annotation).joinToString(": "),
                )
            }
            // Only surrounding quote characters are trimmed, so
            // `@PreAuthorize("hasRole('ADMIN')")` reads "Needs PreAuthorize hasRole('ADMIN')".
            name in securityAnnotations -> {
                facts += TestFact(
                    kind = "guard",
                    file = path,
                    line = node.line(),
                    // PermitAll and DenyAll take no arguments and need no sign-in: they let everyone in, or no one.
                    text =
                        if (name == "PermitAll") {
                            "Needs no sign-in ($name)"
                        } else if (name == "DenyAll") {
                            "Refused to everyone ($name)"
                        } else if (arguments.isEmpty()) {
                            "Needs a sign-in ($name)"
                        } else {
                            "Needs $name ${arguments.trim('"')}"
                        },
                    detail = target,
                )
            }
        }
    }

    private fun collectCall(
        path: String,
        file: SourceFile,
        node: SyntaxNode,
        facts: MutableList<TestFact>,
    ) {
        // Only a bare identifier callee counts, so qualified calls like `x.check(...)` are never
        // matched.
        // The Kotlin grammar reads `require(cond) { "msg" }` as the call `require(cond)` called
        // with the lambda: the name and arguments then sit on that inner call.
        val inner = node.children().firstOrNull()?.takeIf { it.type == "call_expression" }
        val callee = (inner ?: node).children().firstOrNull() ?: return
        if (callee.type() != "simple_identifier") return
        val name = file.text(callee) ?: return
        val suffix = node.children().firstOrNull { it.type() == "call_suffix" } ?: return
        val arguments = ((inner?.children()?.firstOrNull { it.type == "call_suffix" }) ?: suffix)
            .children().firstOrNull { it.type == "value_arguments" }

        when {
            name in assertionFunctions -> {
                // `require(cond) { "msg" }` trails a lambda; only keep calls whose lambda carries a human message.
                val lambda = suffix.children().firstOrNull { it.type() == "annotated_lambda" } ?: return
                val text = LiteralText.firstText(file, lambda) ?: return
                // The condition is unwrapped from its parentheses and capped at 120 characters, so
                // `(age >= 18)` becomes `age >= 18`.
                val detail = arguments?.let { file.text(it).removeSurrounding("(", ")").trim().take(120) }
                facts += TestFact(kind = "rule", file = path, line = node.startLine, text = text, detail = detail)
            }
            // Any bare call named `authenticate` counts, whatever its arguments. Their raw text is
            // kept, capped at 80 characters.
            name == "authenticate" -> {
                facts += TestFact(
                    kind = "guard",
                    file = path,
                    line = node.line(),
                    text = "Needs a sign-in",
                    detail = arguments?.let { file.text(it).take(80) },
                )
            }
        }
    }

    private fun collectThrow(
        path: String,
        file: SourceFile,
        node: SyntaxNode,
        facts: MutableList<TestFact>,
    ) {
        // Only an actual `throw`, not `return`/`break` that merely contains a throw expression.
        val text = file.text(node)
        if (!text.startsWith("throw")) return
        // A throw of an existing value such as `throw e` has no constructor and yields no fact.
        val constructor =
            node.descendants()
                .firstOrNull {
                    it.type() == "call_expression" || it.type() == "object_creation_expression"
                } ?: return
        // Strips arguments, a Java `new` and any package qualifier, so `new
        // com.x.BadRequestException("bad")` becomes `BadRequestException`.
        val exception =
            file.text(constructor)
                .substringBefore('(')
                .substringAfter("new ")
                .trim()
                .substringAfterLast('.')
        // Named constants win over a literal code and are tried in map order. Word boundaries keep
        // `GONE` from matching inside `ALREADY_GONE`, because underscore counts as a word
        // character.
        val status =
            httpStatusCodes.entries.firstOrNull { (constant, _) -> Regex("\\b$constant\\b").containsMatchIn(text) }?.value
                ?: statusCodePattern.find(text.substringAfter('('))?.value?.toInt()
        // A throw naming a status qualifies on the code alone; without one, the exception name must
        // read like a client-error answer, so arithmetic and computed codes stay silent.
        if (status == null && !exceptionNamePattern.containsMatchIn(exception)) return
        // Even a throw with a known status is dropped when its constructor carries no literal
        // message.
        val message = LiteralText.firstText(file, constructor) ?: return
        val outcome =
            listOfNotNull(status?.let { "answers $it" }, exception).joinToString(" · ")
        facts += TestFact(kind = "rule", file = path, line = node.startLine, text = message, detail = outcome)
    }

    /**
     * The declaration an annotation decorates: the nearest ancestor declaration's `name` field;
     * failing that, the name of its variable declaration; failing that, its own identifier.
     */
    private fun declarationName(
        file: SourceFile,
        annotation: SyntaxNode,
    ): String? {
        // An annotation outside any listed declaration, such as a file annotation, has no target
        // name.
        val decl = annotation.ancestors().firstOrNull { declarationTypes.contains(it.type()) } ?: return null
        val name = decl.childByField("name")
            ?: decl.children().firstOrNull { it.type() == "variable_declaration" || it.type() == "variable_declarator" }
                ?.let { it.childByField("name") ?: it.children().firstOrNull { id -> id.type() == "simple_identifier" || id.type() == "identifier" } }
            ?: decl.children().firstOrNull { it.type() == "simple_identifier" || it.type() == "type_identifier" }
        return name?.let { file.text(it) }
    }

}
