package com.altatix.testpilot.web

import com.altatix.automator.web.WebStep

/** A planned browser step for one intent. */
data class WebMove(
    val intent: Int,
    val steps: List<WebStep>,

    /** Whether the planner thinks the intent is achieved. */
    val done: Boolean = false,

    /** Why the planner could not place this turn, or null. */
    val blocked: String? = null,
)
