package com.altatix.automator.api

/**
 * How one [ApiStep] ran: its position and name, the request sent (method, url, headers, body),
 * the answer (status, headers, body) and time, the values it saved, the checks that failed, an
 * error that kept it from running, and its trace span.
 */
data class ApiStepResult(
    val index: Int,
    val name: String,
    val method: String,
    val url: String,
    val passed: Boolean,
    val requestHeaders: Map<String, String> = emptyMap(),
    val requestBody: String? = null,
    val status: Int? = null,
    val responseHeaders: Map<String, String> = emptyMap(),
    val responseBody: String? = null,
    val elapsedMs: Long = 0,
    val saved: Map<String, String> = emptyMap(),
    val failures: List<String> = emptyList(),
    val error: String? = null,
    val spanId: String? = null,
)
