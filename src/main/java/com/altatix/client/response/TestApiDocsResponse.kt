package com.altatix.client.response

/** An API's docs as fetched: where they came from ([source]) and their [text]. */
data class TestApiDocsResponse(
    val source: String,
    val text: String,
)
