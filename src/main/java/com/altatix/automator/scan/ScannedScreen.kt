package com.altatix.automator.scan

import com.altatix.automator.web.WebStep
import java.nio.file.Path

/**
 * A screen a scan reached: its path, title and main heading, its screenshot, the named controls
 * on it, the requests it made, how deep it is, the HTTP status it got, and the steps that reach it.
 */
data class ScannedScreen(
    val path: String,
    val title: String,
    val heading: String?,
    val screenshot: Path,
    val actions: List<AriaNode> = emptyList(),
    val requests: List<ScreenRequest> = emptyList(),
    val depth: Int = 0,
    val status: Int = 200,
    val reachedBy: List<WebStep> = emptyList(),
)
