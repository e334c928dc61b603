package com.altatix.testpilot.plan

import com.altatix.client.request.TestBasis

/** One test in a plan. */
data class PlannedTest(
    val group: String,
    val title: String,
    val kind: String,
    val priority: String,
    val category: String,
    val steps: List<String>,
    val screens: List<String>,
    val notes: String,
    val basis: List<TestBasis> = emptyList(),
)
