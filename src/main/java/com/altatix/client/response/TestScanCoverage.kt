package com.altatix.client.response

/**
 * What a scan covered: the use cases and personas found, the code's routes and endpoints with
 * whether they were reached, the findings, each session's note, and the summary.
 */
data class TestScanCoverage(
    val useCases: List<TestUseCaseCoverage> = emptyList(),
    val personas: List<TestPersona> = emptyList(),
    val routes: List<TestRouteCoverage> = emptyList(),
    val endpoints: List<TestEndpointCoverage> = emptyList(),
    val findings: List<TestScanFinding> = emptyList(),
    val sessions: List<TestSessionNote> = emptyList(),
    val summary: String? = null,
)
