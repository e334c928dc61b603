package com.altatix.client.request

/** A bulk edit of a project's tests: the tests to save, then the ids of the tests to remove. */
data class TestPlanEditRequest(
    val saved: List<TestPlanEditItem> = emptyList(),
    val removed: List<String> = emptyList(),
)
