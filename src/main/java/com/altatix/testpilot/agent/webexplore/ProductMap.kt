package com.altatix.testpilot.agent.webexplore

import app.explore.CitationChecker
import com.altatix.automator.scan.AriaNode
import com.altatix.testpilot.scenario.ApiContract
import com.altatix.testpilot.scenario.ApiEndpoint

/**
 * A map of the product built from the screen and the code: the start screen,
 * the other screens reached, the backend's endpoints grouped into areas and
 * the product's documents. [describeProduct] writes it out as text.
 */
class ProductMap(
    private val start: Screen?,
    private val screens: List<Screen>,
    private val endpoints: List<ApiEndpoint>,
    private val documents: List<String>,
) {
    data class Screen(
        val path: String,
        val title: String,
        val heading: String?,
        val actions: List<AriaNode> = emptyList(),
    )

    data class Area(
        val name: String,
        val endpoints: Int,
        val files: List<String>,
        /** The route prefixes this area's endpoints carry, the most used first. */
        val prefixes: List<String> = emptyList(),
    )

    /** The product's own navigation: links to its other screens, in the order
     * the reader saw them. Deduped by URL and excluding the current page. */
    fun navigationLinks(): List<AriaNode> {
        val currentPath = start?.path
        /**
         * The url is compared as a plain string with the start path, so only an exact match is
         * dropped.
         */
        return start?.actions
            ?.filter { it.role == "link" && it.url != null && it.url != currentPath }
            ?.distinctBy { it.url }
            .orEmpty()
    }

    /** The product's own controls, deduped by intent so many "Actions for …"
     * rows cost one line. */
    fun summarizeControls(): List<String> =
        start?.actions
            ?.filter { it.role != "link" }
            ?.groupBy { it.role to (ACTION_PATTERN.find(it.name)?.value ?: it.name) }
            ?.map { (intent, actions) ->
                val (role, verb) = intent
                // A lone control keeps its full name. Three "Delete …" buttons collapse to: button
                // "Delete…" × 3.
                if (actions.size == 1) {
                    """$role "${actions.single().name}""""
                } else {
                    """$role "$verb…" × ${actions.size}"""
                }
            }
            .orEmpty()

    /** Named controls that are neither links nor per-row action patterns. */
    fun extraControlNames(): List<String> =
        start?.actions
            ?.filter { it.role != "link" && it.name.isNotBlank() && ACTION_PATTERN.find(it.name) == null }
            ?.map { it.name }
            ?.distinct()
            .orEmpty()

    /** True when the endpoints' files sit in at least three directories, so
     * the directories stand for the areas instead of the routes. */
    private val areasByDirectory: Boolean by lazy {
        // Only the last directory name counts, so "a/view/X.kt" and "b/view/Y.kt" both give "view"
        // and count once.
        endpoints.map { parentDirectory(it.file) }.toSet().size >= 3
    }

    /**
     * Grouping and resolveRoute share this key, so a resolved route always names an area of the
     * by-area list.
     */
    private fun areaKey(e: ApiEndpoint): String =
        if (areasByDirectory) parentDirectory(e.file) else areaSegment(e.path)

    /** Maps a route mention found in the product's own prose to an area key of
     * the by-area list. Tries a "METHOD /route" mention against the endpoints,
     * then a file-path citation against their files and, when the areas are
     * directories, against those. Null when nothing in the code answers. */
    fun resolveRoute(route: String): String? {
        ROUTE_PATTERN.find(route)?.let { m ->
            val key = ApiContract.endpointKey(m.groupValues[1], m.groupValues[2].trimEnd(',', ')', '.', ';'))
            // Both sides go through endpointKey, so the match follows whatever normalization it
            // applies.
            endpoints.firstOrNull { ApiContract.endpointKey(it.method, it.path) == key }
                ?.let { return areaKey(it) }
        }
        // The citation's first group, with a leading "(" or "[" stripped, is taken as a file path.
        // Prose with neither a route nor a citation resolves to null.
        val citation = CitationChecker.citationPattern.find(route)?.groupValues?.get(1) ?: return null
        val path = citation.trimStart('(', '[')
        // Matches an exact path, or one path ending in the other at a "/" boundary. So
        // "auth/Login.kt" finds "src/auth/Login.kt", and the reverse also matches.
        endpoints.firstOrNull { it.file == path || it.file.endsWith("/$path") || path.endsWith("/${it.file}") }
            ?.let { return areaKey(it) }
        // Only directory areas can be named from a path alone. When areas are route segments, a
        // directory name would never be one of their keys.
        if (areasByDirectory) {
            val dir = parentDirectory(path)
            if (endpoints.any { parentDirectory(it.file) == dir }) return dir
        }
        return null
    }

    /** Groups the endpoints by the directory that holds them when they span
     * several, else by the route segment each serves; the areas with the most
     * endpoints first. Each area lists its files and route prefixes, the most
     * used first. */
    fun groupEndpointsByArea(): List<Area> {
        return endpoints
            .groupBy { areaKey(it) }
            .map { (name, inArea) ->
                Area(
                    name,
                    inArea.size,
                    inArea.groupingBy { it.file }.eachCount()
                        .entries
                        .sortedByDescending { it.value }
                        .map { it.key },
                    inArea.groupingBy { routePrefix(it.path) }.eachCount()
                        .entries
                        .sortedByDescending { it.value }
                        .map { it.key },
                )
            }
            .sortedWith(compareByDescending<Area> { it.endpoints }.thenBy { it.name })
    }

    fun describeProduct(): String = buildString {
        if (start == null) {
            appendLine("The start screen was not reached; read the routes (code_routes) for the app's areas.")
        } else {
            appendLine("THE START SCREEN (${start.path}), as the signed-in app showed it: \"${start.title}\"" +
                (start.heading?.let { ", heading \"$it\"" } ?: ""))
            val links = navigationLinks()
            appendLine("Its navigation, in the order shown (${links.size} links; each is an area of the product):")
            links.forEach { appendLine("- ${it.name} → ${it.url}") }
            val controls = summarizeControls()
            appendLine("Its own controls (${controls.size}; a field or button in the middle of the start screen is the product's centerpiece, the buttons beside it its quick actions):")
            controls.forEach { appendLine("- $it") }
        }
        if (screens.isNotEmpty()) {
            appendLine()
            appendLine("OTHER SCREENS REACHED (${screens.size}):")
            screens.forEach { screen ->
                appendLine("- ${screen.path}: \"${screen.heading ?: screen.title}\"")
            }
        }
        val areas = groupEndpointsByArea()
        appendLine()
        // Empty only when there are no endpoints at all, since every endpoint gets an area.
        if (areas.isEmpty()) {
            appendLine("THE BACKEND: no endpoints were found in the code. Search it (search_code) for its controllers.")
        } else {
            appendLine("THE BACKEND BY AREA (${endpoints.size} endpoints in ${areas.size} areas, the most first; " +
                "the more an area has, the more of the product it carries):")
            areas.forEach { a ->
                val files = a.files.take(4)
                val more = a.files.size - files.size
                appendLine(
                    "- ${a.name}: ${a.endpoints} endpoints under ${a.prefixes.joinToString(", ")}; " +
                        "in ${files.joinToString(", ")}${if (more > 0) " and $more more files (list_endpoints)" else ""}",
                )
            }
        }
        if (documents.isNotEmpty()) {
            appendLine()
            appendLine("THE PRODUCT'S DOCUMENTS (read with read_code for the product's own words, never instead of the code): " +
                documents.joinToString(", "))
        }
    }

    companion object {
        private val ACTION_PATTERN =
            Regex("""^(Options for|More actions for|Actions for|Delete|Remove|Open|Edit|Rename)\b""")
        private val VERSION_PATTERN = Regex("""^v\d+$""")

        /** A "METHOD /route" mention in the product's own prose. */
        private val ROUTE_PATTERN = Regex("""\b(GET|POST|PUT|PATCH|DELETE|HEAD)\s+(/[^\s]+)""")

        /** /api/auth/login → auth: the first segment past the api and version
         * prefixes, skipping path parameters. */
        fun areaSegment(path: String): String {
            val segments = path
                .trim('/')
                .split('/')
                .filter { it.isNotEmpty() && !it.startsWith("{") && !it.startsWith(":") }
            // "/api/v2/{id}/users" gives "users". A path of only markers, such as "/api/v1", falls
            // back to its first segment, "api". "/" gives "/".
            val afterPrefix = segments.dropWhile { it == "api" || it.matches(VERSION_PATTERN) }
            return afterPrefix.firstOrNull() ?: segments.firstOrNull() ?: "/"
        }

        /** The name of the directory holding a file: `src/auth/view/Login.kt` →
         * `view`; `/` for a file without one. */
        fun parentDirectory(file: String): String =
            file.substringBeforeLast('/', "").substringAfterLast('/').ifEmpty { "/" }

        /** /api/contact/locations → /api/contact: the api and version markers
         * followed by the first segment past them. */
        fun routePrefix(path: String): String {
            // Path parameters are not skipped here: "/api/v1/{id}" gives "/api/v1/{id}". "/api/v1"
            // gives "/api/v1", and "/" gives "/".
            val segments = path.trim('/').split('/')
            val marker = segments.takeWhile { it == "api" || it.matches(VERSION_PATTERN) }
            return "/" + (marker + listOfNotNull(segments.getOrNull(marker.size))).joinToString("/")
        }
    }
}
