package com.altatix.testpilot

import account.Account
import com.altatix.client.response.TestApiAuth

/**
 * The **API** part of an access profile.
 *
 * [auth] is the authentication for API calls;
 * [token] is an optional token for the calls;
 * [login] is the optional account the token belongs to.
 */
data class ApiAccess(
    val auth: TestApiAuth,
    val token: String? = null,
    val login: Account? = null,
) {
    // Never print the raw token.
    override fun toString(): String =
        "ApiAccess(header=${auth.header}, token=${if (token != null) "kept" else "none"}, login=${login?.displayName() ?: "none"})"
}
