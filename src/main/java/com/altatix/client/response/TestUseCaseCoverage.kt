package com.altatix.client.response

/**
 * A use case as a scan found and walked it, in the client's form. [key] is its stable key across
 * scans and [similarTo] the keys of the use cases that look alike; the rest mirrors the scan's own
 * use case: who found it, how far it got ([state]) and what the code says of it ([verdict]), its
 * steps, what was seen and asked, the code that backs it, its requests and screens, and its replay.
 */
data class TestUseCaseCoverage(
    val id: String,
    val key: String = "",
    val similarTo: List<String> = emptyList(),
    val title: String,
    val foundBy: String,
    val persona: String? = null,
    val state: String,
    val verdict: String? = null,
    val why: String? = null,
    val start: String? = null,
    val condition: String? = null,
    val commits: Boolean = false,
    val steps: List<TestUseCaseStep> = emptyList(),
    val observed: String? = null,
    val asked: String? = null,
    val code: List<TestCodeProof> = emptyList(),
    val expected: String? = null,
    val trace: List<String> = emptyList(),
    val differences: List<String> = emptyList(),
    val requests: List<TestScreenCall> = emptyList(),
    val screens: List<String> = emptyList(),
    val replayed: Boolean? = null,
    val replay: List<String?> = emptyList(),
    val formerKeys: List<String> = emptyList(),
) {
    /** Whether the scan walked it through; the use cases not covered are a scan's gaps. */
    val covered: Boolean get() = state == "walked"
}
