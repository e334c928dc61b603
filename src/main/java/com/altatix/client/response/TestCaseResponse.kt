package com.altatix.client.response

import com.altatix.client.request.TestCaseRequest

/**
 * A saved test case: its [definition] in its [project], when it was made and changed, its latest
 * [proof], its [lastRun], and the source files that changed since it was written
 * ([changedSources]).
 */
data class TestCaseResponse(
    val id: String,
    val project: String,
    val definition: TestCaseRequest,
    val createdAt: Long,
    val updatedAt: Long,
    val proof: TestProofResponse? = null,
    val lastRun: TestRunResponse? = null,
    val changedSources: List<String> = emptyList(),
)
