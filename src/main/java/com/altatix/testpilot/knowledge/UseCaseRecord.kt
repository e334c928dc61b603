package com.altatix.testpilot.knowledge

import com.altatix.client.request.TestWebStep

/**
 * One record of an attempted use case.
 *
 * It carries the case's identity and route (`foundBy` onward), the verdict and
 * its evidence, the executable [steps] and [written] web steps, and
 * reproduction metadata: the [condition] of the state it holds in, the UI
 * [start], and whether the case [commits].
 */
data class UseCaseRecord(
    val id: String,
    val title: String,
    val persona: String? = null,
    val area: String? = null,
    val foundBy: String,
    val verdict: String? = null,
    val state: String,
    val reason: String? = null,
    val condition: String? = null,
    val start: String? = null,
    val commits: Boolean = false,
    val evidence: List<String> = emptyList(),
    val trace: List<TracePart> = emptyList(),
    val expected: String? = null,
    val observed: String? = null,
    val serverOutput: List<String> = emptyList(),
    val agrees: Boolean? = null,
    val differences: List<String> = emptyList(),
    val steps: List<String> = emptyList(),
    val written: List<TestWebStep> = emptyList(),
    val proven: Boolean? = null,
    /** The use case's key in the book, when the record is made from the book. */
    val key: String? = null,
)
