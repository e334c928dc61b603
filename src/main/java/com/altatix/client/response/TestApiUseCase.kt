package com.altatix.client.response

/**
 * A use case an API explore recorded: a flow across the [calls] (their ids, in order), who does
 * it, what the code says should happen and its path through the code, and whether the API did
 * that ([verdict]: "confirmed", "differs" or "not-tried").
 */
data class TestApiUseCase(
    val id: String,
    val title: String,
    val persona: String? = null,
    val calls: List<String>,
    val expected: String? = null,
    val trace: List<String> = emptyList(),
    val verdict: String,
    val notes: String? = null,
)
