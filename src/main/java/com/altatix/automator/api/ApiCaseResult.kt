package com.altatix.automator.api

/** How an [ApiCase] ran: its [status], when it started and ended, its trace id and each step's result. */
data class ApiCaseResult(
    val status: Status,
    val startedAt: Long,
    val endedAt: Long,
    val traceId: String = "",
    val steps: List<ApiStepResult> = emptyList(),
) {
    /** Passed; failed (a check did not hold); error (a step could not run). */
    enum class Status { PASSED, FAILED, ERROR }
}
