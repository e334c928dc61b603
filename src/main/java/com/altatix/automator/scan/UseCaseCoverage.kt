package com.altatix.automator.scan

import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * One use case on a scan's ledger: who found it and as whom, how far it was walked ([state]:
 * not-tried, walked, reached-to-commit, blocked, not-in-ui, not-found) and why, the engineer's
 * [verdict] with the code that backs it, the walked steps, requests and screens, its replay, and
 * the keys it had before.
 */
data class UseCaseCoverage(
    val id: String,
    val title: String,
    val foundBy: String,
    val persona: String? = null,
    val state: String = "not-tried",
    val verdict: String? = null,
    val why: String? = null,
    val start: String? = null,
    val condition: String? = null,
    val commits: Boolean = false,
    val steps: List<UseCaseStep> = emptyList(),
    val observed: String? = null,
    val asked: String? = null,
    val code: List<CodeProof> = emptyList(),
    val expected: String? = null,
    val trace: List<String> = emptyList(),
    val differences: List<String> = emptyList(),
    val requests: List<ScreenRequest> = emptyList(),
    val screens: List<String> = emptyList(),
    val replayed: Boolean? = null,
    val replay: List<String?> = emptyList(),
    val formerKeys: List<String> = emptyList(),
    val feature: String? = null,
    val rank: Int? = null,
) {
    /** Whether the use case was walked through in the app. */
    @get:JsonIgnore
    val covered: Boolean
        get() = state == "walked"
}
