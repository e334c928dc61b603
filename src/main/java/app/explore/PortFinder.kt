package app.explore

import java.net.InetAddress
import java.net.ServerSocket

/** Picks free ports on loopback. */
object PortFinder {
    /** A port no one listens on now. */
    fun freePort(): Int = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
}
