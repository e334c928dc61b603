package com.altatix.testpilot.usecase

import com.altatix.client.response.TestUseCaseEdit
import com.altatix.client.response.TestUseCaseSighting

/**
 * A book record: one use case — the fields the explorer found, the named/edited additions,
 * the stable key, and the explorer sightings as provenance.
 *
 * [pinned] overrides which sighting is shown ([shown]); [formerKeys] records merged keys so a
 * key now on another record stays queryable here; [deleted] is a tombstone.
 */
data class UseCaseRow(
    val project: String,
    val key: String,
    val title: String,
    val foundBy: String,
    val persona: String? = null,
    val start: String? = null,
    val asked: String? = null,
    val expected: String? = null,
    val named: String? = null,
    val edit: TestUseCaseEdit? = null,
    val approved: Boolean = false,
    val deleted: Boolean = false,
    val formerKeys: List<String> = emptyList(),
    val sightings: List<TestUseCaseSighting> = emptyList(),
    val pinned: String? = null,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
) {
    /** This record's own key plus every key merged into it. */
    val keys: List<String> get() = listOf(key) + formerKeys

    /**
     * The content carried by default: the pinned sighting when one is pinned and present,
     * else the first sighting.
     */
    val shown: TestUseCaseSighting? get() = sightings.firstOrNull { it.explore == pinned } ?: sightings.firstOrNull()
}
