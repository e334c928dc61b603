package com.altatix.client.request

import com.altatix.client.response.TestUseCaseEdit

/**
 * A change to one recorded use case, found by its [key]: a new name ([named]), the person's
 * [edit] of its fields, whether it is [approved] or [deleted], and which sighting is [pinned].
 * A null field leaves that part as it is.
 */
data class TestUseCaseEditRequest(
    val key: String,
    val named: String? = null,
    val edit: TestUseCaseEdit? = null,
    val approved: Boolean? = null,
    val deleted: Boolean? = null,
    val pinned: String? = null,
)
