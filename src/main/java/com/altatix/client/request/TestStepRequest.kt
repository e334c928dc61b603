package com.altatix.client.request

import tools.jackson.databind.JsonNode

/**
 * One step of an API test: the request ([method], [path] from the origin on, [query], [headers],
 * a [json] or plain [body]), what it [expect]s, the values it [save]s by name ("$.path") for
 * later steps, and an optional time limit.
 */
data class TestStepRequest(
    val name: String,
    val method: String,
    val path: String,
    val query: Map<String, String> = emptyMap(),
    val headers: Map<String, String> = emptyMap(),
    val json: JsonNode? = null,
    val body: String? = null,
    val expect: TestStepExpect = TestStepExpect(),
    val save: Map<String, String> = emptyMap(),
    val timeoutMs: Long? = null,
)
