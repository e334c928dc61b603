package app.explore

import com.altatix.testpilot.scenario.ApiEndpoint

private class EndpointFetch(private val source: ScenarioSource) {
    /**
     * Each call goes straight to the source, so nothing is cached here.
     */
    suspend fun fetchEndpoints(): List<ApiEndpoint> = source.fetchEndpoints()
}
