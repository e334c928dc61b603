package com.altatix.client.response

/**
 * One run of a test: the case it ran ([caseId], null for a run of an unsaved test), its [project],
 * [title] and [origin]; its [state] ("running", "passed", "failed" or "error"), when it started
 * and ended, the [trace] it left, the [steps] so far out of [stepCount], the signed-in session it
 * ran under ([source]), whether it was a replay for a proof ([proof]), the [diagnosis] of a
 * failure and what the page logged ([stepLogs]).
 */
data class TestRunResponse(
    val id: String,
    val caseId: String?,
    val project: String,
    val title: String,
    val origin: String,
    val state: String,
    val startedAt: Long,
    val endedAt: Long,
    val trace: String? = null,
    val steps: List<TestStepResultResponse> = emptyList(),
    val stepCount: Int = 0,
    val source: String? = null,
    val proof: Boolean = false,
    val diagnosis: TestDiagnosisResponse? = null,
    val stepLogs: List<TestStepLogResponse> = emptyList(),
)
