package com.altatix.client.response

/** An endpoint the code declares, and whether a scan called it: with what status, by what, a note, or why not. */
data class TestEndpointCoverage(
    val method: String,
    val path: String,
    val file: String,
    val line: Int,
    val reached: Boolean,
    val status: Int?,
    val by: String?,
    val note: String?,
    val why: String?,
)
