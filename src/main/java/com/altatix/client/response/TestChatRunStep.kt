package com.altatix.client.response

/** One step of a spec run: its [index], [title], [status] ("running", "passed" or "failed"), time taken and [error]. */
data class TestChatRunStep(
    val index: Int,
    val title: String,
    val status: String,
    val durationMs: Long? = null,
    val error: String? = null,
)
