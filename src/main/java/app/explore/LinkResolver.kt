package app.explore

import java.net.URI

/**
 * Resolves a link met on a scanned screen against the screen's address.
 */
internal object LinkResolver {
    /**
     * The link [url] met on the screen at [path] of [baseUrl]: a link into the app becomes its
     * normalised path ("/clients/7"), a link elsewhere stays absolute, one that does not parse
     * stays as it was written.
     */
    fun resolve(baseUrl: String, path: String, url: String): String {
        val origin = runCatching { URI(baseUrl.trimEnd('/') + "/") }.getOrNull() ?: return url
        val resolved = runCatching { origin.resolve(path.removePrefix("/")).resolve(url.trim()) }.getOrNull() ?: return url
        return if (resolved.scheme == origin.scheme && resolved.authority == origin.authority) {
            UrlNormalizer.normalize(resolved.toString())
        } else {
            resolved.toString()
        }
    }
}
