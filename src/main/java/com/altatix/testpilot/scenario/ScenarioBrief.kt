package com.altatix.testpilot.scenario

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestScenarioMessage

/**
 * A scenario-drafting request, resolved from an origin.
 */
data class ScenarioBrief(
    val origin: String,
    val messages: List<TestScenarioMessage>,
    val endpoints: List<ApiEndpoint>,
    val excerpts: List<SourceExcerpt>,
    /** The definition being extended, or null when the scenario is new. */
    val current: TestCaseRequest? = null,
    /** Problems found in the caller's definition, empty when there is none. */
    val problems: List<String> = emptyList(),
    /** What supplied the endpoint names, when a specification did. */
    val documentedBy: String? = null,
    /** Documentation notes, empty when there are none. */
    val documented: List<String> = emptyList(),
)
