package com.altatix.testpilot.agent.screen

import com.altatix.automator.web.WebStep

/** A kept screen plus the steps that reach it. */
data class KeptScreen(val path: String, val depth: Int, val reachedBy: List<WebStep>)
