package com.altatix.client.request

/**
 * A request to explore an API: the set-up [target] to explore (the first API when null) and
 * whether the explore may send calls that change data ([writes]).
 */
data class TestApiExploreRequest(
    val target: String? = null,
    val writes: Boolean = false,
)
