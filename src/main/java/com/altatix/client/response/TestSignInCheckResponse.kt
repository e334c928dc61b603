package com.altatix.client.response

/** Whether the kept sign-in still works at [origin]: [signedIn], or the [problem] when it does not. */
data class TestSignInCheckResponse(
    val origin: String,
    val signedIn: Boolean,
    val problem: String? = null,
)
