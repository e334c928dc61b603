package app.explore

/** Logs the requests the explored pages make: each one answered marks its endpoint reached in [coverage]. */
class RequestLog(private val coverage: CoverageTracker) {
    fun record(method: String, path: String, status: Int?, by: String) {
        if (status != null) coverage.markEndpointReached(method, path, status, by)
    }
}
