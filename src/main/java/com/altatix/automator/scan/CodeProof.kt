package com.altatix.automator.scan

/**
 * Code that backs a use case: the cited [file] and [line], the declaration around it ([symbol],
 * lines [from]..[to]), its [excerpt], and which [part] of the trace it proves.
 */
data class CodeProof(
    val file: String,
    val line: Int,
    val symbol: String?,
    val from: Int,
    val to: Int,
    val excerpt: String,
    val part: Int,
)
