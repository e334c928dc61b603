package com.altatix.automator.scan

/**
 * An endpoint the code declares, and whether a scan called it: the [status] it answered, [by]
 * what ("page", "api"), a [note] on it, why it was not called, and why calling it was [blocked].
 */
data class EndpointCoverage(
    val method: String,
    val path: String,
    val file: String,
    val line: Int,
    val reached: Boolean = false,
    val status: Int? = null,
    val by: String? = null,
    val note: String? = null,
    val why: String? = null,
    val blocked: String? = null,
)
