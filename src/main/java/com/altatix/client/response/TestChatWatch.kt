package com.altatix.client.response

/**
 * How a conversation's runs are watched: the [browser] ("app": headless, its screen shown in the
 * app; "chrome": a visible browser) and the [pace] ("fast", "watch" or "slow").
 */
data class TestChatWatch(
    val browser: String = "app",
    val pace: String = "watch",
)
