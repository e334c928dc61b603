package com.altatix.testpilot.agent.drafter

/**
 * A drafted use-case (`title`, `persona`, `start`, `expected`) plus the drafter's
 * own fields ([similar], [notInCode]).
 */
data class UseCaseDraft(
    val title: String,
    val persona: String? = null,
    val start: String? = null,
    val expected: String = "",
    /** Existing use-cases this draft duplicates or overlaps. */
    val similar: List<SimilarUseCase> = emptyList(),
    /** The described behaviour was not found in the code. */
    val notInCode: Boolean = false,
)
