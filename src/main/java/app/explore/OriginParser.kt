package app.explore

import java.net.InetAddress
import java.net.URI

/** Checks that an address is an app on this machine: http or https on localhost or a loopback address. */
object OriginParser {
    private val ipLiteral = Regex("[0-9.]+|[0-9a-fA-F:]+")

    /** [parse], as the web explorer calls it. */
    fun validate(origin: String): URI = parse(origin)

    /** [parse], as the case checks call it. */
    fun parseOrigin(origin: String): URI = parse(origin)

    /** The address as a URI; throws with a message a person can act on when it is not local. */
    fun parse(origin: String): URI {
        val uri = runCatching { URI(origin.trim()) }.getOrNull()
        val host = uri?.host?.removePrefix("[")?.removeSuffix("]")
        require(uri != null && uri.scheme in setOf("http", "https") && !host.isNullOrEmpty()) {
            "$origin is not an address such as http://localhost:3000."
        }
        val local = host.equals("localhost", ignoreCase = true) || host.endsWith(".localhost", ignoreCase = true) ||
            (host.matches(ipLiteral) && runCatching { InetAddress.getByName(host).isLoopbackAddress }.getOrDefault(false))
        require(local) { "$origin is not on this machine: test an app that answers on localhost." }
        return uri
    }
}
