package com.altatix.client.request

/** One chat turn about use cases: the person's [text] and the earlier lines of the [conversation]. */
data class TestUseCaseChatRequest(
    val text: String,
    val conversation: List<String> = emptyList(),
)
