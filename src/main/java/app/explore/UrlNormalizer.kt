package app.explore

/**
 * Normalises the URLs the scan meets to the one form it keys screens and routes by.
 */
internal object UrlNormalizer {
    private val schemeAndHost = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*")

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
}
