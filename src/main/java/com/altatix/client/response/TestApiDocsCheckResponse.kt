package com.altatix.client.response

/**
 * Whether an API's docs answer at [source]: [found], how many [operations] they list, and the
 * [problem] when they could not be read.
 */
data class TestApiDocsCheckResponse(
    val source: String?,
    val found: Boolean,
    val operations: Int = 0,
    val problem: String? = null,
)
