/*
 * Two entry points turn one source file into routes. Each one detects the language from the path
 * and the first 4000 characters, parses the source with TreeParser, and walks every syntax node
 * through matchers for each framework. Those matchers read annotations, call shapes or object
 * literals. Paths from enclosing constructs (a class mapping, outer Ktor `route` blocks, outer
 * router elements or objects) are collected from a node's ancestors and merged by joinPath, which
 * also normalises slashes. Next.js results come instead from the file's path under a root and from
 * regexes run line by line. The object holds no mutable state; its regexes and sets are fixed
 * lookup tables.
 */
package app.explore

import com.altatix.sourceparser.Language
import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppPage

/**
 * The endpoints and pages one source file declares: Spring mappings and Ktor routes in Kotlin and
 * Java; Express routes and React Router, Vue Router and TanStack Router routes in TypeScript and
 * JavaScript; Next.js pages and route handlers by their place under a folder holding a
 * `next.config.*` (one of [nextRoots], relative to the source's root). A file that does not parse
 * declares nothing.
 */
internal object CodeRoutes {

    /**
     * Kotlin and Java go to the Spring and Ktor matchers, and every other detected language goes
     * to Express and Next.js. An exception thrown while parsing or matching gives an empty list,
     * not a partial one.
     */
    fun endpointsIn(file: String, source: String, nextRoots: Set<String>): List<ApiEndpoint> {
        // The lambda hands the detector at most the first 4000 characters of the source, and an
        // undetected language ends the search at once.
        val language = Language.detect(file) { source.take(4000) } ?: return emptyList()
        return runCatching {
            val tree = TreeParser.parse(language.id, source)
            when (language) {
                Language.KOTLIN, Language.JAVA -> springEndpoints(file, tree) + ktorEndpoints(file, tree, source)
                else -> expressEndpoints(file, tree, source) + nextEndpoints(file, source, nextRoots)
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Pages come from three shapes in the tree (Route elements, route objects and file-route
     * calls) plus the Next.js file layout; only the parse is wrapped in runCatching here.
     */
    fun pagesIn(file: String, source: String, nextRoots: Set<String>): List<AppPage> {
        val language = Language.detect(file) { source.take(4000) }
        if (language != Language.TSX && language != Language.TYPESCRIPT && language != Language.JAVASCRIPT) return emptyList()
        val tree = runCatching { TreeParser.parse(language.id, source) }.getOrNull() ?: return emptyList()
        // An object route counts as Vue Router whenever the text "vue-router" appears anywhere in
        // the source, and otherwise as React Router; createRoute overrides this per object.
        val objectRoutes = if ("vue-router" in source) "vue-router" else "react-router"
        return tree.root.descendants().mapNotNull { node ->
            when (node.type) {
                "jsx_element", "jsx_self_closing_element" -> jsxPath(tree, node)?.let { own ->
                    val enclosing = node.ancestors().filter { it.type == "jsx_element" }.mapNotNull { jsxPath(tree, it) }
                    // Only jsx_element ancestors can hold child routes, so `<Route
                    // path="/app"><Route path="users"/></Route>` gives /app/users for the inner
                    // element.
                    AppPage(nest(own, enclosing), file, node.startLine, "react-router")
                }
                "object" -> objectPath(tree, node)?.let { own ->
                    val enclosing = node.ancestors().mapNotNull { objectPath(tree, it) }
                    // In `createRoute({ … })` the object sits inside the arguments node, so its
                    // grandparent is the call and the call's function field names it.
                    val call = node.parent?.parent?.childByFieldName("function")?.let(tree::text)
                    AppPage(nest(own, enclosing), file, node.startLine, if (call == "createRoute") "tanstack-router" else objectRoutes)
                }
                "call_expression" -> fileRoutePath(tree, node)?.let { AppPage(it, file, node.startLine, "tanstack-router") }
                else -> null
            }
        }.toList() + nextPages(file, source, nextRoots)
    }

    // -- Spring -------------------------------------------------------------------

    private val mappings = mapOf(
        "GetMapping" to "GET", "PostMapping" to "POST", "PutMapping" to "PUT",
        "DeleteMapping" to "DELETE", "PatchMapping" to "PATCH", "RequestMapping" to null,
    )
    /**
     * Group 1 is the annotation name, possibly qualified, after an optional use-site target such
     * as `get:`; group 2 is the raw argument text, which is empty when there are no parentheses.
     */
    private val annotationPattern = Regex("^@(?:\\w+:)?([\\w.]+)\\s*(?:\\((.*)\\))?$", RegexOption.DOT_MATCHES_ALL)
    private val requestMethod = Regex("RequestMethod\\.(\\w+)")
    /**
     * Takes the first string of a `value = "…"` or `path = ["…"]` argument; leadingPath instead
     * takes a positional first string.
     */
    private val namedPath = Regex("\\b(?:value|path)\\s*=\\s*[\\[{]?\\s*\"([^\"]*)\"")
    private val leadingPath = Regex("^\\s*[\\[{]?\\s*\"([^\"]*)\"")
    /**
     * Captures the argument text only up to the first closing parenthesis.
     */
    private val classMapping = Regex("@RequestMapping\\s*\\(([^)]*)\\)")
    private val handlerTypes = setOf("function_declaration", "method_declaration")

    private fun springEndpoints(file: String, tree: SourceFile): List<ApiEndpoint> =
        tree.root.descendants().filter { it.type == "annotation" || it.type == "marker_annotation" }.mapNotNull { node ->
            val match = annotationPattern.find(tree.text(node).trim()) ?: return@mapNotNull null
            val name = match.groupValues[1].substringAfterLast('.')
            if (name !in mappings) return@mapNotNull null
            // Only a function's mapping handles requests; a class's is the prefix of its functions'.
            val handler = node.ancestors().firstOrNull { it.type in handlerTypes || it.type == "class_declaration" }
                ?.takeIf { it.type in handlerTypes } ?: return@mapNotNull null
            val arguments = match.groupValues[2]
            // RequestMapping maps to null, so its verb comes from the first `RequestMethod.X` in
            // the arguments, or GET when there is none.
            val method = mappings[name] ?: requestMethod.find(arguments)?.groupValues?.get(1) ?: "GET"
            // A class `@RequestMapping("/api")` with a function `@GetMapping("/users")` gives
            // /api/users; with no class mapping the prefix is null and listOfNotNull drops it.
            val prefix = handler.ancestors().firstOrNull { it.type == "class_declaration" }
                ?.let { classHead(tree, it) }
                ?.let { classMapping.find(it) }
                ?.let { mappingPath(it.groupValues[1]) }
            ApiEndpoint(method, joinPath(listOfNotNull(prefix, mappingPath(arguments))), file, node.startLine, "spring")
        }.toList()

    /**
     * The text of a class up to its body, with the annotations before it: the Kotlin grammar reads
     * annotations with arguments at the top of a file as expressions of their own.
     */
    private fun classHead(tree: SourceFile, cls: SyntaxNode): String {
        // A class with no parent has no siblings, so its head starts at the class itself.
        val siblings = cls.parent?.children().orEmpty()
        var from = cls.startByte
        // Walks back over the preceding siblings while their text starts with "@", moving the
        // start to include them; if the class is not found among them, indexOf gives -1, which is
        // coerced to an empty range.
        for (sibling in siblings.subList(0, siblings.indexOf(cls).coerceAtLeast(0)).asReversed()) {
            if (!tree.text(sibling).startsWith("@")) break
            from = sibling.startByte
        }
        // Stopping at the body keeps annotations on members out of the text that classMapping
        // searches.
        val to = cls.children().firstOrNull { it.type == "class_body" }?.startByte ?: cls.endByte
        // The node offsets count bytes, so the slice is decoded from the source bytes rather than
        // taken from a String index.
        return String(tree.source, from, to - from, Charsets.UTF_8)
    }

    /**
     * Gives "" when no string is found, and joinPath then drops it.
     */
    private fun mappingPath(arguments: String): String =
        (namedPath.find(arguments) ?: leadingPath.find(arguments))?.groupValues?.get(1).orEmpty()

    // -- Ktor ---------------------------------------------------------------------

    private val ktorMethods = setOf("get", "post", "put", "delete", "patch", "head", "options")

    private fun ktorEndpoints(file: String, tree: SourceFile, source: String): List<ApiEndpoint> {
        // A cheap text check skips the tree walk in files that never mention Ktor.
        if ("io.ktor" !in source) return emptyList()
        return tree.root.descendants().mapNotNull { call ->
            val (name, path) = ktorRoute(tree, call) ?: return@mapNotNull null
            if (name !in ktorMethods) return@mapNotNull null
            // Ancestors come innermost first: `route("/api") { get("/users") { } }` gives [/users,
            // /api], which is reversed and joined to /api/users.
            val enclosing = call.ancestors().mapNotNull { ktorRoute(tree, it) }.filter { it.first == "route" }.map { it.second }
            ApiEndpoint(name.uppercase(), joinPath((listOf(path) + enclosing).asReversed()), file, call.startLine, "ktor")
        }.toList()
    }

    /** A call `name("path") { … }` or `name { … }`: its name and path ("" when it names none). */
    private fun ktorRoute(tree: SourceFile, call: SyntaxNode): Pair<String, String>? {
        if (call.type != "call_expression") return null
        // Only a call whose last child is a call_suffix holding a trailing lambda qualifies.
        val lambda = call.children().lastOrNull()?.takeIf { it.type == "call_suffix" }?.children().orEmpty()
        if (lambda.none { it.type == "annotated_lambda" }) return null
        // The grammar reads `get("/x") { … }` as the call `get("/x")` called with the lambda.
        val named = call.children().firstOrNull()?.takeIf { it.type == "call_expression" } ?: call
        val callee = named.children().firstOrNull()?.takeIf { it.type == "simple_identifier" } ?: return null
        // With no value argument, as in `get { … }`, the path is "".
        val first = named.children().firstOrNull { it.type == "call_suffix" }?.children()
            ?.firstOrNull { it.type == "value_arguments" }?.children()?.firstOrNull()
            ?: return tree.text(callee) to ""
        // If the first argument has other than one child, or LiteralText yields no text for it,
        // the call is not treated as a route.
        val path = first.children().singleOrNull()?.let { LiteralText.textOf(tree, it) } ?: return null
        return tree.text(callee) to path
    }

    // -- Express ------------------------------------------------------------------

    private val expressMethods = setOf("get", "post", "put", "delete", "patch")

    private fun expressEndpoints(file: String, tree: SourceFile, source: String): List<ApiEndpoint> {
        // A cheap text check skips files that never mention express.
        if ("express" !in source) return emptyList()
        return tree.root.descendants().filter { it.type == "call_expression" }.mapNotNull { call ->
            val callee = call.childByFieldName("function")?.takeIf { it.type == "member_expression" } ?: return@mapNotNull null
            // Only a plain identifier receiver such as `app` or `router` counts; `this.app.get(…)`
            // or `express().get(…)` are skipped.
            if (callee.childByFieldName("object")?.type != "identifier") return@mapNotNull null
            val method = callee.childByFieldName("property")?.let(tree::text)?.takeIf { it in expressMethods } ?: return@mapNotNull null
            // A route names a path and at least one handler after it.
            val arguments = call.childByFieldName("arguments")?.children().orEmpty()
            // Requiring a leading "/" keeps out calls like `app.get('title')` whose first argument
            // is not a route path.
            val path = arguments.firstOrNull()?.let { LiteralText.textOf(tree, it) }
                ?.takeIf { it.startsWith("/") && arguments.size >= 2 } ?: return@mapNotNull null
            ApiEndpoint(method.uppercase(), path, file, call.startLine, "express")
        }.toList()
    }

    // -- React Router, Vue Router, TanStack Router -----------------------------------

    private val componentKeys = setOf("element", "Component", "component", "components", "lazy")

    /** The path of a `<Route path="…">`. */
    private fun jsxPath(tree: SourceFile, node: SyntaxNode): String? =
        if (TestFactExtractor.elementName(tree, node) != "Route") null else TestFactExtractor.attributes(tree, node)["path"]

    /** The path of a route object: `{ path: "…", element | component | … }`. */
    private fun objectPath(tree: SourceFile, node: SyntaxNode): String? {
        if (node.type != "object") return null
        val pairs = node.children().filter { it.type == "pair" }
            .associateBy { pair -> pair.childByFieldName("key")?.let(tree::text)?.trim('"', '\'') }
        // A component key is what separates a route object from any other object that has a `path`
        // key.
        if (pairs.keys.none { it in componentKeys }) return null
        // An object with a component key but no literal path gives null, so it is neither a page
        // nor a prefix for nested routes.
        return pairs["path"]?.childByFieldName("value")?.let { LiteralText.textOf(tree, it) }
    }

    /** The path of `createFileRoute("…")` (TanStack Router's file routes). */
    private fun fileRoutePath(tree: SourceFile, call: SyntaxNode): String? {
        // Only a bare identifier callee counts, so a member call such as `x.createFileRoute(…)` is
        // ignored.
        val callee = call.childByFieldName("function")?.takeIf { it.type == "identifier" }?.let(tree::text)
        if (callee != "createFileRoute" && callee != "createLazyFileRoute") return null
        return call.childByFieldName("arguments")?.children()?.firstOrNull()?.let { LiteralText.textOf(tree, it) }
    }

    /** [own] inside its enclosing routes' paths, innermost first, up to the first absolute path. */
    private fun nest(own: String, enclosing: Sequence<String>): String {
        // Given own "settings" and enclosing "account", "/app", "/root", the chain grows to
        // [settings, account, /app] and stops at /app, which gives /app/account/settings; an
        // absolute own path takes no prefix.
        val chain = mutableListOf(own)
        for (path in enclosing) {
            if (chain.last().startsWith("/")) break
            chain += path
        }
        return joinPath(chain.asReversed())
    }

    // -- Next.js ------------------------------------------------------------------

    private val nextPage = Regex("^(?:src/)?app/(?:(.*)/)?page\\.(?:tsx|jsx|ts|js)$")
    /**
     * The lookahead leaves out pages/api; the group is the whole path without its extension, so
     * pages/about.tsx gives "about".
     */
    private val nextLegacyPage = Regex("^(?:src/)?pages/(?!api/)(.*)\\.(?:tsx|jsx|ts|js)$")
    private val nextHandler = Regex("^(?:src/)?app/(?:(.*)/)?route\\.(?:tsx|jsx|ts|js)$")
    /**
     * Each line that starts with an exported function, const or let named after an HTTP method
     * gives one endpoint.
     */
    private val handlerExport = Regex("^\\s*export\\s+(?:async\\s+)?(?:function|const|let)\\s+(GET|POST|PUT|PATCH|DELETE|HEAD|OPTIONS)\\b")

    /** [file]'s path inside the Next.js app that holds it, or null when it is in none. */
    private fun inNextApp(file: String, nextRoots: Set<String>): String? =
        nextRoots.firstNotNullOfOrNull { root -> if (root.isEmpty()) file else file.removePrefix("$root/").takeIf { it != file } }

    private fun nextPages(file: String, source: String, nextRoots: Set<String>): List<AppPage> {
        // An empty root means every file is in the app; otherwise the "root/" prefix must be
        // present, and the first root in the set's order that matches wins.
        val inApp = inNextApp(file, nextRoots) ?: return emptyList()
        // The optional folder group of nextPage reads as "" when it is absent, so app/page.tsx
        // gives "" and then "/"; legacy pages whose last segment starts with "_" are dropped.
        val route = nextPage.find(inApp)?.groupValues?.get(1)
            ?: nextLegacyPage.find(inApp)?.groupValues?.get(1)?.takeUnless { it.substringAfterLast('/').startsWith("_") }
            ?: return emptyList()
        val line = source.lines().indexOfFirst { "export default" in it } + 1
        return listOf(AppPage(joinPath(listOf(route)), file, line.coerceAtLeast(1), "nextjs"))
    }

    private fun nextEndpoints(file: String, source: String, nextRoots: Set<String>): List<ApiEndpoint> {
        // app/api/users/route.ts gives "api/users", so each matching export becomes an endpoint at
        // /api/users on its own 1-based line.
        val route = inNextApp(file, nextRoots)?.let { nextHandler.find(it) }?.groupValues?.get(1) ?: return emptyList()
        return source.lines().mapIndexedNotNull { index, line ->
            handlerExport.find(line)?.let { ApiEndpoint(it.groupValues[1], joinPath(listOf(route)), file, index + 1, "nextjs") }
        }
    }

    /** The parts joined with single slashes, with one leading slash: ("/api/", "users") gives /api/users. */
    private fun joinPath(parts: List<String>): String =
        parts.flatMap { it.split('/') }.filter { it.isNotEmpty() }.joinToString("/", prefix = "/")
}
