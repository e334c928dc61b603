package com.altatix.automator.scan

/**
 * What a scan covered: the use cases and personas found, the code's routes and endpoints with
 * whether they were reached, the findings, the sessions' notes, each screen's purpose, and a
 * summary of how the sessions ended.
 */
data class ScanCoverage(
    val useCases: List<UseCaseCoverage> = emptyList(),
    val personas: List<Persona> = emptyList(),
    val routes: List<RouteCoverage> = emptyList(),
    val endpoints: List<EndpointCoverage> = emptyList(),
    val findings: List<ScanFinding> = emptyList(),
    val sessions: List<SessionNote> = emptyList(),
    val purposes: Map<String, String> = emptyMap(),
    val summary: String? = null,
)
