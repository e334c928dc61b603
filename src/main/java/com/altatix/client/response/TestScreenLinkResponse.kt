package com.altatix.client.response

/** A link between two scanned screens: from one path to another, by the named link. */
data class TestScreenLinkResponse(
    val from: String,
    val to: String,
    val name: String,
)
