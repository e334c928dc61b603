package app.explore

import tools.jackson.databind.JsonNode

/** Send a HEAD request. */
internal suspend fun EngineerSession.runHeadRequest(
    node: JsonNode,
    api: ApiClient
): String = callApi(
    api = api,
    method = "HEAD",
    path = JsonArgs.string(node, "path"),
    signedOut = JsonArgs.optionalBoolean(node, "signed_out") == true,
)
