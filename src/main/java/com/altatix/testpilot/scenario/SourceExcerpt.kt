package com.altatix.testpilot.scenario

/** The part of a scanned source file the drafted scenario is grounded in. */
data class SourceExcerpt(
    val file: String,
    val from: Int,
    val to: Int,
    val text: String,
)
