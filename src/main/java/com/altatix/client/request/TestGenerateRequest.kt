package com.altatix.client.request

/**
 * An ask to propose tests: the conversation so far ([messages], the last one the person's), files
 * to read with it, the [group] to file them under and the [useCase] they are for.
 */
data class TestGenerateRequest(
    val messages: List<TestScenarioMessage>,
    val files: List<String> = emptyList(),
    val group: String? = null,
    val useCase: String? = null,
)
