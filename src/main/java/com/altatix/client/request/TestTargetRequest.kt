package com.altatix.client.request

import com.altatix.client.response.TestApiAuth

/**
 * One app or API to test, as the setup form sends it: its [kind] ("web" or "api"), [name] and
 * [origin], the [runner], how it signs in ([signIn]) with [username] and [secret] (a password or
 * token; blank keeps the stored one), and for an API its [apiAuth] and [apiDocs].
 */
data class TestTargetRequest(
    val id: String? = null,
    val kind: String,
    val name: String? = null,
    val origin: String,
    val runner: String? = null,
    val signIn: String = "none",
    val username: String? = null,
    val secret: String? = null,
    val apiAuth: TestApiAuth? = null,
    val apiDocs: String? = null,
)
