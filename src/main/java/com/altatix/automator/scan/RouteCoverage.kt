package com.altatix.automator.scan

/** A route the code declares, and whether a scan reached it (by which [screen]), or why not. */
data class RouteCoverage(
    val route: String,
    val file: String,
    val line: Int,
    val reached: Boolean = false,
    val screen: String? = null,
    val why: String? = null,
)
