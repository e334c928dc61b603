package com.altatix.testpilot.agent.webexplore.resume

import com.altatix.automator.scan.AriaNode
import com.altatix.automator.scan.ScreenRequest
import com.altatix.automator.web.WebStep

/** A screen rebuilt on resume. */
data class ResumedScreen(
    val key: String,
    val path: String,
    val title: String,
    val heading: String? = null,
    val picture: String,
    val actions: List<AriaNode> = emptyList(),
    val requests: List<ScreenRequest> = emptyList(),
    val depth: Int = 0,
    val status: Int = 200,
    /** The steps by which the screen was reached. */
    val reachedBy: List<WebStep> = emptyList(),
)
