package com.altatix.client.response

/**
 * One app or API a project tests, as stored: its [kind] ("web" or "api"), [name], [origin] and
 * [runner]; how it signs in ([signIn], [username]), whether a password or token is kept
 * ([hasSecret]) and a signed-in session is kept ([sessionKept]); for an API its [apiAuth] and
 * where its docs are ([apiDocs]).
 */
data class TestTarget(
    val id: String,
    val kind: String,
    val name: String,
    val origin: String,
    val runner: String? = null,
    val signIn: String = "none",
    val username: String? = null,
    val hasSecret: Boolean = false,
    val sessionKept: Boolean = false,
    val apiAuth: TestApiAuth? = null,
    val apiDocs: String? = null,
)
