package app.explore

import com.altatix.testpilot.scenario.AppPage

/**
 * Normalises a live URL to a route path.
 *
 * * A URL matching a known page becomes that page's route path, so any id or slug fills
 *   the same slot.
 * * Otherwise each dynamic-looking (numeric or opaque-id) segment collapses to `:id`, merging
 *   `/orders/1001` and `/orders/2002`.
 */
internal object UrlPathNormalizer {

  /** Route-matched page path or an `:id`-collapsed path; query and fragment are dropped. */
  fun normalize(url: String, pages: List<AppPage>): String {
    // The fragment is cut before normalizeUrl, the query after.
    val path = UrlNormalizer.normalizeUrl(stripFragment(url)).substringBefore('?')
    RouteMatcher.findPage(path, pages)?.let { return "/" + RouteMatcher.visibleSegments(it.path).joinToString("/") }
    // Empty segments are dropped, so a bare root yields "/".
    val collapsed = path.trim('/').split('/').filter { it.isNotEmpty() }.joinToString("/") { replaceIds(it) }
    return "/$collapsed"
  }

  fun normalizeLabeled(url: String, pages: List<AppPage>, label: String? = null, text: String? = null): String =
    normalize(url, pages) + (label?.let { "#$label: $text" } ?: "")

  /** Key of a labeled action: normalised URL without query, plus label and text. */
  fun labelKey(url: String, label: String, text: String): String =
    UrlNormalizer.normalizeUrl(stripFragment(url)).substringBefore('?') + "#$label: $text"

  fun stripFragment(url: String): String = url.substringBefore('#')

  /**
   * All digits, 16+ hex or dash characters, or 20+ letters, digits, underscores or dashes count as
   * an id, so "1001" collapses and "orders" stays.
   */
  private val idPattern = Regex("^(\\d+|[0-9a-fA-F-]{16,}|[0-9a-zA-Z_-]{20,})$")

  private fun replaceIds(s: String): String = if (idPattern.matches(s)) ":id" else s
}
