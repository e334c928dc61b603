package app.explore

/** One HTTP transport to the app under test: sends requests as one user and is closed when the work ends. */
interface HttpSession : AutoCloseable {
    /** Sends [request] and waits for the whole answer; blocking, so callers run it off the event threads. */
    fun send(request: ApiRequest): ApiResponse

    override fun close()
}
