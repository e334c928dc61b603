package com.altatix.client.request

/**
 * One thing the code says, read from a source file: its [kind] ("text", "rule", "field",
 * "testid", "guard"), where it is ([file], 1-based [line]), its [text] and an optional [detail].
 */
data class TestFact(
    val kind: String,
    val file: String,
    val line: Int,
    val text: String,
    val detail: String? = null,
)
