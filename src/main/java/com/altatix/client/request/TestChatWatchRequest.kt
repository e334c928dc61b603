package com.altatix.client.request

/**
 * How a conversation's runs are watched: the [browser] ("app" or "chrome") and the [pace]
 * ("fast", "watch" or "slow"). A null field keeps the current value.
 */
data class TestChatWatchRequest(
    val browser: String? = null,
    val pace: String? = null,
)
