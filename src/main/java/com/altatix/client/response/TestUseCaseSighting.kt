package com.altatix.client.response

/**
 * Where a use case was seen: the [explore] (a web scan's or an API explore's id) and its [kind]
 * ("web" or "api"), the use case's [id] in it, when that explore started ([at]), the title it had
 * there, how far it got ([state]), what the code says of it ([verdict]), and whether it was covered.
 */
data class TestUseCaseSighting(
    val explore: String,
    val kind: String,
    val id: String,
    val at: Long,
    val title: String,
    val state: String,
    val verdict: String?,
    val covered: Boolean,
)
