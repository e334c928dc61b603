package com.altatix.client.response

/**
 * The plan of a test, in words: what it proves ([title]), its [steps], the [data] it makes for
 * itself, and whether the developer [confirmed] it.
 */
data class TestChatPlan(
    val title: String,
    val steps: List<TestChatPlanStep>,
    val data: String? = null,
    val confirmed: Boolean = false,
)
