package com.altatix.client.response

/** Something a person can act on in a scanned screen: its role, its name and, for a link, where it leads. */
data class TestScreenAction(
    val role: String,
    val name: String,
    val url: String?,
)
