package com.altatix.client.response

/** One step of a test plan: its [title], and for a check what it [expect]s and where that comes from ([source]). */
data class TestChatPlanStep(
    val title: String,
    val expect: String? = null,
    val source: String? = null,
)
