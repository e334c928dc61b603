package com.altatix.client.request

import com.altatix.client.response.TestChatPlan

/**
 * The developer's go-ahead for the agent's plan, as they may have edited it, with the [model] and
 * [thinking] level to go on with (the settings' when null).
 */
data class TestChatConfirmRequest(
    val plan: TestChatPlan,
    val model: String? = null,
    val thinking: String? = null,
)
