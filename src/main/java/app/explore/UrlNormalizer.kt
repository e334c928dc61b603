package app.explore

import java.net.URI

/**
 * Normalises the URLs the scan meets to the one form it keys screens and routes by.
 */
internal object UrlNormalizer {
    private val schemeAndHost = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*")

    /** [normalize], as the route normaliser calls it. */
    fun normalizeUrl(url: String): String = normalize(url)

    /**
     * The path and query of [url]: the scheme and host dropped, the fragment cut, one leading
     * slash and no trailing one except at the root, so "http://localhost:3000/clients/#x" gives
     * "/clients".
     */
    fun normalize(url: String): String {
        val rest = schemeAndHost.replace(url.substringBefore('#'), "")
        val path = "/" + rest.substringBefore('?').trim('/')
        val query = rest.substringAfter('?', "")
        return if (query.isEmpty()) path else "$path?$query"
    }

    private val fileExtension = Regex("(?i)\\.(pdf|zip|csv|xlsx?|docx?|png|jpe?g|gif|svg|mp4|mp3|gz|tar)$")
    private val signOut = Regex("(?i)(sign[ -]?out|log[ -]?out|logout|signout)")

    /**
     * The app path [href] (met on [pagePath] of [pageHost], labelled [label]) leads to, or null
     * when it leaves the app's host, points at a file or signs out.
     */
    fun classifyHref(pageHost: String, pagePath: String, href: String, label: String): String? {
        val absolute = runCatching {
            URI(pageHost.let { if ("://" in it) it else "http://$it" } + "/")
                .resolve(pagePath).resolve(href.trim())
        }.getOrNull() ?: return null
        if (absolute.scheme != null && absolute.scheme !in setOf("http", "https")) return null
        val host = URI(if ("://" in pageHost) pageHost else "http://$pageHost").authority
        if (absolute.authority != null && absolute.authority != host) return null
        val path = normalize(absolute.toString())
        if (fileExtension.containsMatchIn(path.substringBefore('?'))) return null
        if (signOut.containsMatchIn(path) || signOut.containsMatchIn(label)) return null
        return path
    }
}
