package com.altatix.automator.scan

/** A request a screen made to its server, with the status it got (null when none came back). */
data class ScreenRequest(
    val method: String,
    val path: String,
    val status: Int? = null,
)
