package com.altatix.client.response

/**
 * A run of a conversation's spec as it goes: its [status] ("running", "passed", "failed" or
 * "could-not-run"), its [steps], the action going on ([title]); on failure the [error], its
 * [line] and [snippet] in the spec and the [screenshot] file; and how long it took.
 */
data class TestChatRun(
    val status: String,
    val steps: List<TestChatRunStep> = emptyList(),
    val title: String? = null,
    val error: String? = null,
    val line: Int? = null,
    val snippet: String? = null,
    val screenshot: String? = null,
    val durationMs: Long? = null,
)
