package app.explore

/**
 * Asks the [EngineerSession] the free-form [prompt] and returns its answer.
 */
internal class DescribeScreenTask(
    private val engineer: EngineerSession,
    private val prompt: String,
) {
    suspend fun runDescribe(): String {
        // Uses answer rather than dispatch, so text comes back instead of SessionEnd.
        return engineer.answer(prompt)
    }
}
