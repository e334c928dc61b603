package com.altatix.client.response

/**
 * An API's OpenAPI [document] and where it came from ([source]: "code", the docs' address or
 * file).
 */
data class TestApiDocumentResponse(
    val document: Map<String, Any?>,
    val source: String,
)
