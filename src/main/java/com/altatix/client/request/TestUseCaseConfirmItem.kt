package com.altatix.client.request

/**
 * One use case the person confirms: its [id] (blank for a new one), [title], the [persona] who
 * does it, [notes] on what should happen, and the page it [start]s on.
 */
data class TestUseCaseConfirmItem(
    val id: String = "",
    val title: String,
    val persona: String? = null,
    val notes: String? = null,
    val start: String? = null,
)
