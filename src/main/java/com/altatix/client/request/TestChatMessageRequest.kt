package com.altatix.client.request

/**
 * A further message in a test conversation: its [text], images ([attachments]) and project
 * [files] sent with it, and the [model] and [thinking] level to use (the settings' when null).
 */
data class TestChatMessageRequest(
    val text: String,
    val attachments: List<MediaAttachment> = emptyList(),
    val files: List<String> = emptyList(),
    val model: String? = null,
    val thinking: String? = null,
)
