package com.altatix.client.response

/**
 * The person's own changes to a recorded use case (its title is kept apart, as the row's name):
 * who does it, where it starts, and what should happen in their words. Null means not changed.
 */
data class TestUseCaseEdit(
    val persona: String? = null,
    val start: String? = null,
    val asked: String? = null,
)
