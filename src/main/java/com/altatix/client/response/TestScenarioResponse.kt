package com.altatix.client.response

import com.altatix.client.request.TestCaseRequest

/**
 * The answer to a scenario: the [reply] to the developer, the test drafted ([definition]), the
 * [run] of it when it could run, the [problems] left in it, and how many endpoints were
 * considered ([endpointsConsidered]).
 */
data class TestScenarioResponse(
    val reply: String,
    val definition: TestCaseRequest? = null,
    val run: TestRunResponse? = null,
    val problems: List<String> = emptyList(),
    val endpointsConsidered: Int = 0,
)
