package com.altatix.client.response

/**
 * How an API takes its token: the [header] it goes in, and for signing in through the API its
 * [loginPath], the JSON fields the username and password are sent in, and where the token is in
 * the answer ([tokenPath]).
 */
data class TestApiAuth(
    val header: String = "Authorization",
    val loginPath: String? = null,
    val userField: String = "email",
    val passwordField: String = "password",
    val tokenPath: String = "token",
)
