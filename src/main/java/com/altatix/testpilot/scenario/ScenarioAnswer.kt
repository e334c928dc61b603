package com.altatix.testpilot.scenario

import com.altatix.client.request.TestCaseRequest

/** The outcome of a scenario turn: the agent's reply, plus a revised definition when there is one. */
data class ScenarioAnswer(
    val reply: String,
    val definition: TestCaseRequest?,
)
