package com.altatix.client.response

/**
 * One step an explore's agent took: which agent ([source]), what kind of step, its text and tool,
 * when, the session it belongs to ([stepId]) and what that session works on ([method]: a charter's
 * title, or the API's name).
 */
data class TestScanActivity(
    val source: String,
    val kind: String,
    val text: String,
    val tool: String? = null,
    val timestamp: Long,
    val stepId: String? = null,
    val method: String? = null,
)
