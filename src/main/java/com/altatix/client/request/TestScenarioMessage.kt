package com.altatix.client.request

/** One message of a conversation about a test: who said it ([role] "person" or "assistant") and its [text]. */
data class TestScenarioMessage(
    val role: String,
    val text: String,
)
