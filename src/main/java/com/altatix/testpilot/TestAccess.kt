package com.altatix.testpilot

import account.Account
import java.nio.file.Path

/**
 * Test **access**: [origin] (which app), [session] (the session state), and optional
 * access details ([account] for the UI, [api] for the API).
 */
data class TestAccess(
    val origin: String,
    val session: Path,
    val account: Account? = null,
    val api: ApiAccess? = null,
) {
    // Print only the account's display name; the API access prints its own redacted form.
    override fun toString(): String =
        "TestAccess(origin=$origin, session=$session, account=${account?.displayName() ?: "none"}, api=$api)"
}
