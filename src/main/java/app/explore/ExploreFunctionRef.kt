package app.explore

/**
 * Lets fetchPage be passed wherever a suspend (String) -> String is expected.
 */
class ExploreFunctionRef(private val receiver: ScenarioSource) : suspend (String) -> String {
    suspend fun fetchPage(url: String): String = receiver.fetchPage(url)

    override suspend fun invoke(url: String): String = fetchPage(url)
}
