package com.altatix.client.request

/**
 * What an API step expects back: the [status], checks on the JSON answer, [headers] and an
 * upper bound on the time taken ([maxMs]).
 */
data class TestStepExpect(
    val status: Int? = null,
    val json: List<TestJsonCheck> = emptyList(),
    val headers: Map<String, String> = emptyMap(),
    val maxMs: Long? = null,
)
