package com.altatix.client.response

/** A value one call used that an earlier call answered: [name] went [from] one call id [to] another. */
data class TestApiLink(
    val from: String,
    val to: String,
    val name: String,
)
