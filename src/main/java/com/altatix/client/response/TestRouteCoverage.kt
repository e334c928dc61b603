package com.altatix.client.response

/** A route the code declares, and whether a scan reached it (by which screen), or why not. */
data class TestRouteCoverage(
    val route: String,
    val file: String,
    val line: Int,
    val reached: Boolean,
    val screen: String?,
    val why: String?,
)
