package com.altatix.client.response

/**
 * An explore of a project's API target: which target and address, its [status] ("starting",
 * "scanning", "done", "stopped", "failed"), when it started and ended, the message to show,
 * whether it may write, the calls made and the links between them, the use cases found, the
 * agent's latest steps, and its closing summary.
 */
data class TestApiExploreResponse(
    val id: String,
    val project: String,
    val target: String,
    val targetName: String,
    val origin: String,
    val status: String,
    val startedAt: Long,
    val endedAt: Long? = null,
    val message: String? = null,
    val writes: Boolean = false,
    val calls: List<TestApiCall> = emptyList(),
    val links: List<TestApiLink> = emptyList(),
    val useCases: List<TestApiUseCase> = emptyList(),
    val activity: List<TestScanActivity> = emptyList(),
    val summary: String? = null,
)
