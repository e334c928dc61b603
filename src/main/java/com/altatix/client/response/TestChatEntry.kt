package com.altatix.client.response

/**
 * One row of a test conversation's transcript: its [id], its [kind] ("person", "said",
 * "thinking", "tool", "plan", "spec", "run", "question", "verdict", "error"), its [text]; for a
 * tool call the [tool], its [stepStatus] and [detail]; the [plan], [spec], [run], [question] or
 * verdict ([outcome]) it shows; the [images] and [files] the developer sent; and its [timestamp].
 */
data class TestChatEntry(
    val id: Int,
    val kind: String,
    val text: String? = null,
    val tool: String? = null,
    val stepStatus: String? = null,
    val detail: String? = null,
    val plan: TestChatPlan? = null,
    val spec: String? = null,
    val run: TestChatRun? = null,
    val question: TestChatQuestion? = null,
    val outcome: String? = null,
    val images: List<String> = emptyList(),
    val files: List<String> = emptyList(),
    val timestamp: Long,
)
