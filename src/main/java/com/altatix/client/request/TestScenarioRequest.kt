package com.altatix.client.request

/**
 * A request to draft an API test from a conversation: the app's [origin], the [messages] so far,
 * the [runner] to use, the test drafted so far ([current]), and whether a draft that cannot be
 * used is still saved ([saveFailure]).
 */
data class TestScenarioRequest(
    val origin: String,
    val messages: List<TestScenarioMessage>,
    val runner: String? = null,
    val current: TestCaseRequest? = null,
    val saveFailure: Boolean = false,
)
