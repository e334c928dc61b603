package com.altatix.client.response

/**
 * How one step of a run went: its [index] (from 0), [name] and [action]; for an API step the
 * request ([method], [url], headers, body) and the answer ([status], headers, body), the values it
 * [saved] and its [spanId]; whether it [passed], how long it took ([elapsedMs]), the checks that
 * failed ([failures]) or the [error] that stopped it; for a web step the [intent] it served and
 * the address of its [picture].
 */
data class TestStepResultResponse(
    val index: Int,
    val name: String,
    val action: String? = null,
    val method: String? = null,
    val url: String = "",
    val passed: Boolean,
    val requestHeaders: Map<String, String> = emptyMap(),
    val requestBody: String? = null,
    val status: Int? = null,
    val responseHeaders: Map<String, String> = emptyMap(),
    val responseBody: String? = null,
    val elapsedMs: Long? = null,
    val saved: Map<String, String> = emptyMap(),
    val failures: List<String> = emptyList(),
    val error: String? = null,
    val spanId: String? = null,
    val intent: Int? = null,
    val picture: String? = null,
)
