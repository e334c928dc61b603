package com.altatix.client.response

/** A question the agent asks the developer, with [options] they can pick. */
data class TestChatQuestion(
    val question: String,
    val options: List<String> = emptyList(),
)
