package com.altatix.client.response

/** A use case the person added themselves: its id and title, who does it, and what should happen in their words. */
data class TestUseCaseAdded(
    val id: String,
    val title: String,
    val persona: String? = null,
    val notes: String? = null,
)
