package app.explore

import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppPage

/**
 * Traces one use case through the app: the screen it opens, what that
 * screen's code does, the steps the explorer took, which endpoint serves
 * each request, what that handler declares, and the rules and tables
 * around it. The agent connects the parts.
 *
 * It:
 * * does not parse the code beyond the outline and the declaration ranges
 * * names every file it read and every request it matched to.
 */
internal class UseCaseTracer(
    private val pages: List<AppPage>,
    private val endpoints: List<ApiEndpoint>,
    private val fileReader: suspend (path: String) -> String?,
    private val outliner: OutlineCache?,
    private val factSource: FactsLoader?,
) {

    /**
     * The chain for one use case.
     */
    suspend fun describeUseCase(useCase: UseCaseCoverage, tracker: CoverageTracker): String = buildString {
        // A null verdict adds nothing inside the parentheses.
        val verdict = useCase.verdict?.let { ", $it" } ?: ""
        appendLine(
            "Trace of ${useCase.id} \"${useCase.title}\" (${useCase.state}$verdict): " +
                "${useCase.steps.size} steps walked, ${useCase.requests.size} requests seen.",
        )

        // The screen: the start route meets the routes the app declares.
        val startPath = useCase.start?.let { UrlPathNormalizer.stripFragment(it).substringBefore('?') }
        val startPage = startPath?.let { RouteMatcher.findPage(it, pages) }
        appendLine()
        appendLine("1. The screen: ${startPath ?: "unknown"}" + when (startPage) {
            null -> ", no route in the code matches it"
            else -> " → ${startPage.file}:${startPage.line} (route ${startPage.path})"
        })

        // What that screen's code does.
        val outline = startPage?.let { outliner?.collectOutline(it.file) }
        // When there is no page or no outline, section 2 is left out and the numbering goes from 1
        // to 3.
        if (startPage != null && outline != null) {
            val branches = outline.nodes.filter { it.opens != null || it.leadsTo != null }
            appendLine("2. What the screen's code does (from its syntax tree, ${outline.files.size} files):")
            branches.take(12).forEach { appendLine("   - ${it.said()}") }
            // With 15 branches, 12 are shown and "… 3 more handlers" is added.
            if (branches.size > 12) {
                appendLine("   - … ${branches.size - 12} more handlers: screen_outline ${startPage.file} shows them all")
            }
            outline.calls.take(12).forEach { appendLine("   - request in the code: ${it.said()}") }
            outline.states.take(12).forEach { appendLine("   - state: ${it.said()}") }
        }

        // What the explorer did on it.
        if (useCase.steps.isNotEmpty()) {
            appendLine("3. What the explorer did:")
            useCase.steps.forEach { appendLine("   - ${it.intent}: ${it.step.said()}") }
            useCase.observed?.let { appendLine("   Observed: $it") }
        }

        // Which endpoints those requests name. Code calls the outline
        // saw are checked too, so a request the explorer never made
        // still resolves.
        val fromTraffic = useCase.requests.mapNotNull { seen ->
            tracker.findEndpoint(seen.method, seen.path)?.let { it to "${seen.method} ${seen.path} → ${seen.status}" }
        }
        val fromCode = outline?.calls.orEmpty()
            .filter { it.method != "QUERY" }
            .mapNotNull { call ->
                tracker.findEndpoint(call.method, call.path)?.let { it to "in the code at ${call.file}:${call.line}" }
            }
        // Traffic matches come first, so an endpoint seen both in traffic and in code keeps the
        // "method path → status" text, not the code location.
        val matched = (fromTraffic + fromCode).distinctBy { it.first }

        appendLine("4. The backend:" + if (matched.isEmpty()) " no endpoint of the code matched the requests; list_endpoints and read_endpoint_code to find it." else "")
        matched.take(6).forEach { (endpoint, how) -> appendLine(describeEndpoint(endpoint, how)) }
        // With 8 matches, 6 are described and "2 more endpoints" is added.
        if (matched.size > 6) appendLine("   … ${matched.size - 6} more endpoints: read_endpoint_code for each")

        appendLine("5. Then follow it yourself: read_code each function the handler calls, down to the tables it reads or writes; what it answers; and what the screen's code does with the answer. Cite each part as file:line in confirm_use_case.")
    }.trimEnd()

    /** One endpoint's declaration, calls, tables, and the facts inside it. */
    private suspend fun describeEndpoint(endpoint: ApiEndpoint, how: String): String = buildString {
        appendLine("   - ${endpoint.method} ${endpoint.path} ($how) → handler ${endpoint.file}:${endpoint.line}")
        // If the file can't be read, only the handler line is emitted.
        val source = fileReader(endpoint.file) ?: return@buildString
        // With no range, the declaration is null and no calls are listed, but tables are still
        // scanned from the whole file.
        val range = SourceSnippets.findDeclarationRange(endpoint.file, source, endpoint.line)
        val declaration = range?.let { source.lines().subList(it.first - 1, it.second).joinToString("\n") }
        if (range != null) {
            appendLine("     its declaration: lines ${range.first}–${range.second} (read_code ${endpoint.file} line ${endpoint.line})")
        }

        // The names the declaration calls, for the agent to chase
        // in turn. Keywords and names not starting with a letter are dropped.
        val calls = CALL_PATTERN.findAll(declaration.orEmpty())
            .map { it.groupValues[1] }
            .filter { it !in CALL_KEYWORDS && it.first().isLetter() }
            .distinct()
            .take(12)
            .toList()
        if (calls.isNotEmpty()) appendLine("     calls: ${calls.joinToString()}")

        // The entities the handler's file names.
        val tables = TABLE_PATTERN.findAll(source)
            .map { match -> match.groupValues.drop(1).first { it.isNotEmpty() } }
            .distinct()
            .take(12)
            .toList()
        if (tables.isNotEmpty()) appendLine("     tables or entities named in its file: ${tables.joinToString()}")

        // Without a facts loader, the calls and tables above are still kept.
        val loader = factSource ?: return@buildString
        loader.loadFacts(endpoint.file)?.facts
            ?.filter { it.kind == "rule" || it.kind == "guard" }
            ?.take(12)
            ?.forEach { fact ->
                appendLine("     ${fact.kind} ${fact.file}:${fact.line} \"${fact.text}\"${fact.detail?.let { " ($it)" } ?: ""}")
            }
    }.trimEnd()

    /**
     * Each TABLE_PATTERN alternative has exactly one capture group, so every match has one
     * non-empty group and the table mapping picks it. The SQL alternative needs a name of at least
     * three characters, as in "FROM orders".
     */
    private companion object {
        // Dotted receivers are captured whole, so "repo.save(" yields "repo.save". A keyword check
        // on such a name sees the full dotted string.
        val CALL_PATTERN: Regex = Regex("""\b([a-zA-Z_][\w.]*)\s*\(""")
        val CALL_KEYWORDS = setOf(
            "if", "for", "while", "when", "switch", "catch", "return", "function", "fun",
            "require", "println", "listOf", "mapOf", "setOf", "emptyList", "String", "Int", "Long",
        )

        /** Table and entity names in annotations, SQL and model declarations. */
        val TABLE_PATTERN: Regex = Regex(
            """@Table\(\s*(?:name\s*=\s*)?"(\w+)"|\bTable\(\s*"(\w+)"\)|\b(?:FROM|INTO|UPDATE|JOIN)\s+"?([a-zA-Z_][a-zA-Z0-9_]{2,})"?\b|@Entity\b[^\n]*\n[^\n]*class\s+(\w+)|__tablename__\s*=\s*['"](\w+)['"]""",
        )
    }
}
