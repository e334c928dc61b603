package com.altatix.testpilot.scenario

/** An API endpoint found in the application's scanned source. */
data class ApiEndpoint(
    val method: String,
    val path: String,
    val file: String,
    val line: Int,
    val framework: String,
)
