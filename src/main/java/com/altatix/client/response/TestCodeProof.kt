package com.altatix.client.response

/**
 * Code that backs a use case: the cited [file] and [line], the declaration around it ([symbol],
 * lines [from]..[to]), its text, and which part of the trace it proves.
 */
data class TestCodeProof(
    val file: String,
    val line: Int,
    val symbol: String?,
    val from: Int,
    val to: Int,
    val excerpt: String,
    val part: Int,
)
