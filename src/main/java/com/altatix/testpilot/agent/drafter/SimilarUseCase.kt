package com.altatix.testpilot.agent.drafter

/** An existing use-case that a [UseCaseDraft] duplicates or overlaps. */
data class SimilarUseCase(
    val id: String,
    val key: String,
    val title: String,
    /** How similar the existing use-case is to the draft. */
    val similarity: Double,
)
