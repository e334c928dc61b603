package com.altatix.testpilot.agent.drafter

/** The drafter's structured output. */
data class UseCaseDrafts(
    /** Plain-language reply. */
    val reply: String,
    /** Zero or more drafts. */
    val drafts: List<UseCaseDraft> = emptyList(),
)
