package com.altatix.client.response

/**
 * A web app's explore scan of a project: which target and address it explores, its [state]
 * ("starting", "scanning", "done", "stopped", "failed"), when it started and finished, the
 * [message] to show, what it is doing now ([progress], live only), the screens, links and coverage
 * found, and the test plan made from it ([planning], [planMessage], [plannedTests]).
 */
data class TestScanResponse(
    val id: String,
    val project: String,
    val target: String? = null,
    val origin: String,
    val state: String,
    val startedAt: Long,
    val finishedAt: Long? = null,
    val message: String? = null,
    val progress: TestScanActivity? = null,
    val screens: List<TestScreenResponse> = emptyList(),
    val links: List<TestScreenLinkResponse> = emptyList(),
    val coverage: TestScanCoverage? = null,
    val planning: Boolean = false,
    val planMessage: String? = null,
    val plannedTests: Int = 0,
)
