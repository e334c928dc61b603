package app.explore

/** Returns a reminder while the run has made no calls yet, else null. */
internal class CallsMadeCheck(private val run: ApiExploreAgent.ExploreRun) {
    /**
     * Null means the run has called the API at least once.
     */
    fun checkCalls(): String? =
        if (run.calls.isEmpty()) {
            "Call the API before you finish: read a route in the code, then call it."
        } else {
            null
        }
}
