package com.altatix.automator.api

/** What an [ApiStep] expects back: the status, checks on the JSON answer, headers, and the most time it may take. */
data class ApiExpect(
    val status: Int? = null,
    val json: List<JsonCheck> = emptyList(),
    val headers: Map<String, String> = emptyMap(),
    val maxMs: Long? = null,
)
