package app.explore

/**
 * Closes the scan handle if there is one; yields null when there is none.
 */
private class ScanHandleTask(
    private val scanHandle: ApiClient?,
) {
    /**
     * With no handle, close is not called and the result is null.
     */
    suspend fun runHandle(): Unit? = scanHandle?.close()
}
