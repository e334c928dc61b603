package com.altatix.testpilot.knowledge

/** What is known about one screen. */
data class ScreenSummary(
    val path: String,
    val title: String,
    val heading: String? = null,
    val purpose: String? = null,
    val status: Int = 200,
    val reachedBy: List<String> = emptyList(),
)
