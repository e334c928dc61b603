package com.altatix.client.response

/**
 * What one API explore call sent and got back: the headers (the credential's value masked) and
 * the bodies, kept in a file of their own beside the explore.
 */
data class TestApiCallBodies(
    val requestHeaders: Map<String, String> = emptyMap(),
    val request: String? = null,
    val responseHeaders: Map<String, String> = emptyMap(),
    val response: String? = null,
)
