package com.altatix.client.response

/**
 * A project's setup: its [targets], the older single-address fields taken from the first web and
 * API target ([web], [api], [runner], [signIn], [username], [hasPassword], [sessionKept],
 * [apiAuth], [apiDocs]), and the files read as [context] when tests are planned.
 */
data class TestSetupResponse(
    val project: String,
    val targets: List<TestTarget> = emptyList(),
    val web: String? = null,
    val api: String? = null,
    val runner: String? = null,
    val signIn: String = "none",
    val username: String? = null,
    val hasPassword: Boolean = false,
    val sessionKept: Boolean = false,
    val apiAuth: TestApiAuth? = null,
    val apiDocs: String? = null,
    val context: List<String> = emptyList(),
)
