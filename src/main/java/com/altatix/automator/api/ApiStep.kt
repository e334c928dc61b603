package com.altatix.automator.api

import tools.jackson.databind.JsonNode

/**
 * One request of an [ApiCase]: [method] and [path] from the origin on, with [query], [headers] and
 * a [json] or plain [body]; what it [expect]s; the values it [save]s by name ("$.path") for later
 * steps; and its time limit.
 */
data class ApiStep(
    val name: String,
    val method: String,
    val path: String,
    val query: Map<String, String> = emptyMap(),
    val headers: Map<String, String> = emptyMap(),
    val json: JsonNode? = null,
    val body: String? = null,
    val expect: ApiExpect = ApiExpect(),
    val save: Map<String, String> = emptyMap(),
    val timeoutMs: Long? = null,
)
