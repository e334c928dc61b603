package com.altatix.client.response

/** A request a screen made to its server, with the status it got (null when none came back). */
data class TestScreenCall(
    val method: String,
    val path: String,
    val status: Int?,
)
