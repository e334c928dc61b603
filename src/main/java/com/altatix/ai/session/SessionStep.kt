package com.altatix.ai.session

/**
 * One step of an agent session as it happens: its [kind] ("thinking", "said",
 * "tool", "result", …), its [text], the [tool] it concerns, and for a tool's
 * result a [detail] of what came back.
 */
data class SessionStep(
    val kind: String,
    val text: String,
    val tool: String? = null,
    val detail: String? = null,
)
