package com.altatix.automator.scan

/** What one explore session left: its charter, the use cases it covered, the bugs it noted and its open questions. */
data class SessionNote(
    val charter: String,
    val covered: List<String> = emptyList(),
    val bugs: List<String> = emptyList(),
    val questions: List<String> = emptyList(),
)
