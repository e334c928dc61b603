package app.explore

import tools.jackson.databind.JsonNode

/** Send a GET request. */
internal suspend fun EngineerSession.runGetRequest(
    node: JsonNode,
    api: ApiClient
): String = callApi(
    api = api,
    method = "GET",
    path = JsonArgs.string(node, "path"),
    signedOut = JsonArgs.optionalBoolean(node, "signed_out") == true,
)
