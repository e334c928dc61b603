package com.altatix.testpilot.scenario

/** A page or screen the application defines, found in its scanned source. */
data class AppPage(
    val path: String,
    val file: String,
    val line: Int,
    val framework: String,
)
