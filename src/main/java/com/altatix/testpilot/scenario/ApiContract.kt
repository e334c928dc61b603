package com.altatix.testpilot.scenario

/** A specification documenting the application's API. */
data class ApiContract(
    val source: String,
    val title: String?,
    val endpoints: List<ApiEndpoint>,
    val operations: Map<String, String>,
) {
    /**
     * Keys split at the first space into method and path; keys that normalize alike collapse, the
     * later entry winning.
     */
    private val byKey = operations.entries.associate { (key, value) ->
        endpointKey(key.substringBefore(' '), key.substringAfter(' ')) to value
    }

    /** The name the documentation gives [endpoint], if any. */
    fun of(endpoint: ApiEndpoint): String? = byKey[endpointKey(endpoint.method, endpoint.path)]

    /** The documented endpoints plus whatever the code implements but does not document. */
    fun with(code: List<ApiEndpoint>): List<ApiEndpoint> {
        val known = endpoints.map { endpointKey(it.method, it.path) }.toSet()
        // Code endpoints drop only when a documented one shares their key; duplicates among them
        // stay.
        return endpoints + code.filter { endpointKey(it.method, it.path) !in known }
    }

    /**
     * endpointKey("get", "/users/:id/") gives "GET /users/{}"; "/" trims to empty, then back to
     * "/".
     */
    companion object {
        /** The shape of a routed path parameter across all four dialects. */
        private val PARAMETER = Regex("""\{[^}/]+\}|:[A-Za-z_]\w*|\$[A-Za-z_]\w*|<[^>/]+>""")

        /** The identity an endpoint is known by, independent of how its parameters are written. */
        fun endpointKey(method: String, path: String): String =
            "${method.uppercase()} ${path.replace(PARAMETER, "{}").trimEnd('/').ifEmpty { "/" }}"
    }
}
