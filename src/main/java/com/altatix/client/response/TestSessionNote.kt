package com.altatix.client.response

/** What one explore session left: its charter, the use cases it covered, the bugs it noted and its open questions. */
data class TestSessionNote(
    val charter: String,
    val covered: List<String>,
    val bugs: List<String>,
    val questions: List<String>,
)
