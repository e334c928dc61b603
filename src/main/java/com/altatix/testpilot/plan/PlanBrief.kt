package com.altatix.testpilot.plan

import com.altatix.client.request.TestScenarioMessage
import com.altatix.client.response.TestScreenLinkResponse
import com.altatix.client.response.TestScreenResponse
import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.SourceExcerpt
import app.explore.FactTable

/** Everything the planner reads. */
data class PlanBrief(
    val web: String,
    val api: String?,
    val screens: List<TestScreenResponse>,
    val links: List<TestScreenLinkResponse>,
    val endpoints: List<ApiEndpoint>,
    val code: List<SourceExcerpt>,
    val documents: List<SourceExcerpt>,
    val conversation: List<TestScenarioMessage> = emptyList(),
    val existing: List<String> = emptyList(),
    val focus: String? = null,
    val facts: FactTable = FactTable(emptyList()),
    val sources: Map<String, String> = emptyMap(),
    val documentedBy: String? = null,
    val operations: Map<String, String> = emptyMap(),
    val useCases: List<String> = emptyList(),
    val attached: List<SourceExcerpt> = emptyList(),
    val unread: List<String> = emptyList(),
    val root: String? = null,
)
