/*
 * Immutable record of a use case, with its key, finder and the sighting it came from.
 */
package com.altatix.testpilot.usecase

import com.altatix.client.response.TestUseCaseSighting

/**
 * Key, title, foundBy and sighting are required; formerKeys defaults to empty and the remaining
 * text fields to null.
 */
data class FoundUseCase(
    val key: String,
    val formerKeys: List<String> = emptyList(),
    val title: String,
    val foundBy: String,
    val persona: String? = null,
    val start: String? = null,
    val asked: String? = null,
    val expected: String? = null,
    val sighting: TestUseCaseSighting,
)
