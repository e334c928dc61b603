package com.altatix.client.request

/** One test of a plan edit: its [definition], under the saved case [id], or new when [id] is null. */
data class TestPlanEditItem(
    val id: String? = null,
    val definition: TestCaseRequest,
)
