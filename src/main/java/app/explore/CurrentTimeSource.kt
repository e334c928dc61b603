/*
 * Reads the wall-clock time in milliseconds since the epoch.
 */
package app.explore

internal object CurrentTimeSource {
    internal fun currentTime(): Long {
        return System.currentTimeMillis()
    }
}
