package com.altatix.client.request

import com.altatix.client.response.TestApiAuth

/**
 * A project's setup as the form sends it: the full list of [targets], or the older single-address
 * form ([web], [api], [runner], [signIn], [username], [password], [apiAuth], [apiDocs]).
 */
data class TestSetupRequest(
    val targets: List<TestTargetRequest>? = null,
    val web: String? = null,
    val api: String? = null,
    val runner: String? = null,
    val signIn: String = "none",
    val username: String? = null,
    val password: String? = null,
    val apiAuth: TestApiAuth? = null,
    val apiDocs: String? = null,
)
