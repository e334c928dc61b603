package com.altatix.client.response

/** One test.step of a spec: its [index] (from 0), [title] and the lines it spans. */
data class TestChatSpecStep(
    val index: Int,
    val title: String,
    val startLine: Int,
    val endLine: Int,
)
