package com.altatix.client.request

/**
 * The first message of a test conversation: what the test should check ([text]), images
 * ([attachments]) and project [files] sent with it, the app's [origin] (the project's when null),
 * and the [model] and [thinking] level to use (the settings' when null).
 */
data class TestChatStartRequest(
    val text: String,
    val origin: String? = null,
    val attachments: List<MediaAttachment> = emptyList(),
    val files: List<String> = emptyList(),
    val model: String? = null,
    val thinking: String? = null,
)
