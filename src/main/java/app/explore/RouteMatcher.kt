package app.explore

import com.altatix.testpilot.scenario.AppPage

/**
 * Matches route paths to concrete paths by segment count and parameter patterns.
 * Handles wildcard routes and dynamic segments such as [id], :id, {id}.
 */
object RouteMatcher {

    /** Route segments that match dynamic params and wildcards: :id, [id], *, $, etc. */
    private val paramPattern = Regex("^(:\\w+\\??|\\[\\.{0,3}\\w+]|\\[\\[\\.{3}\\w+]]|\\{\\w+}|\\*\\w*|\\$\\w*)$")

    /** Subset: only wildcard-style segments (used for prefix matching and ordering catch-all routes last). */
    private val wildcardPattern = Regex("^(\\*\\w*|\\[\\.{3}\\w+]|\\[\\[\\.{3}\\w+]]|\\$)$")

    /**
     * Strips internal/virtual segments so only URL-visible segments remain:
     *   _sitemap | _layout | (group) | index | @tab
     */
    fun visibleSegments(path: String): List<String> =
        splitSegments(path)
            .filterNot { it.startsWith("_") }
            .filterNot { it.startsWith("(") && it.endsWith(")") }
            .filterNot { it == "index" }
            .filterNot { it.startsWith("@") }

    /**
     * Converts a route path to a concrete URL path made of its visible segments.
     * Returns null if the path contains dynamic segments.
     */
    fun toStaticPath(path: String): String? {
        val segments = visibleSegments(path)
        if (segments.any { it.matches(paramPattern) }) return null
        // An empty list yields "/", so a route with only hidden segments maps to the root.
        return segments.joinToString("/", prefix = "/")
    }

    /** Returns true when the path has no dynamic segments (fully concrete). */
    fun isStaticPath(path: String): Boolean =
        toStaticPath(path) != null

    /**
     * Finds the best matching page for [path]:
     * 1. Filters by matching segment count or wildcard prefix.
     * 2. Prefers concrete routes before wildcards, then fewer dynamic segments, then longer paths.
     */
    fun findPage(path: String, pages: List<AppPage>): AppPage? {
        // Fragment and query are dropped so they never count as segments.
        val inputSegments = splitSegments(path.substringBefore('#').substringBefore('?'))

        return pages
            .filter { page -> matchesSegments(visibleSegments(page.path), inputSegments) }
            .minWithOrNull(
                compareBy<AppPage> { page ->
                    val segs = visibleSegments(page.path)
                    // false sorts before true, so routes without a wildcard win.
                    segs.any { it.matches(wildcardPattern) }
                }
                .thenBy { page ->
                    visibleSegments(page.path).count { it.matches(paramPattern) }
                }
                .thenByDescending { page -> visibleSegments(page.path).size },
            )
    }

    private fun matchesSegments(routeSegments: List<String>, inputSegments: List<String>): Boolean {
        val wildcardIndex = routeSegments.indexOfFirst { it.matches(wildcardPattern) }
        if (wildcardIndex >= 0) {
            if (inputSegments.size < wildcardIndex) return false
            val prefixMatch = routeSegments
                .take(wildcardIndex)
                .zip(inputSegments)
                .all { (a, b) -> a.equals(b, true) || a.matches(paramPattern) }
            return prefixMatch
        }

        // Literal segments compare case-insensitively, and a param segment matches any single
        // value.
        return routeSegments.size == inputSegments.size &&
            routeSegments.zip(inputSegments).all { (a, b) -> a.equals(b, true) || a.matches(paramPattern) }
    }

    /**
     * Empty segments from doubled or edge slashes are dropped, so "/" and "" both give an empty
     * list.
     */
    private fun splitSegments(path: String): List<String> =
        path.trim('/').split('/').filter { it.isNotEmpty() }
}
