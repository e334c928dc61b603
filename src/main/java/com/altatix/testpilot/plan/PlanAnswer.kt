package com.altatix.testpilot.plan

/**
 * The answer to a planning question: a [reply], the planned [tests], and descriptions of the
 * [sources] it used.
 */
data class PlanAnswer(
    val reply: String,
    val tests: List<PlannedTest>,
    val sources: Map<String, String> = emptyMap(),
)
