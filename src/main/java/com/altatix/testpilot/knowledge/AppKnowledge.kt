package com.altatix.testpilot.knowledge

import com.altatix.automator.scan.EndpointCoverage
import com.altatix.automator.scan.Persona
import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.ScanFinding
import com.altatix.automator.scan.ScannedScreen
import com.altatix.client.request.TestCaseRequest

/**
 * What a scan learned about an app: its personas, use cases, screens, endpoints, the findings,
 * the parts it could not reach, and the tests that came out of it.
 */
data class AppKnowledge(
    /** The scan being described. */
    val scanId: String,
    val root: String? = null,
    val origin: String,
    val madeAt: Long,
    val personas: List<Persona> = emptyList(),
    val useCases: List<UseCaseRecord> = emptyList(),
    val screens: List<ScreenSummary> = emptyList(),
    val endpoints: List<EndpointCoverage> = emptyList(),
    /** Findings of kind `bug`. */
    val bugs: List<ScanFinding> = emptyList(),
    /** All findings that are not of kind `bug`. */
    val disagreements: List<ScanFinding> = emptyList(),
    val gaps: List<String> = emptyList(),
    val tests: List<TestCaseRequest> = emptyList(),
    val summary: String? = null,
) {
    companion object {
        /**
         * Builds [AppKnowledge] from a scan's [ScanCoverage], the [screens] it walked, the [tests]
         * written for it and per-use-case [notes]. Tests are matched to use cases by title.
         */
        fun fromScanCoverage(
            scanId: String,
            root: String?,
            origin: String,
            madeAt: Long,
            coverage: ScanCoverage,
            screens: List<ScannedScreen>,
            tests: List<TestCaseRequest>,
            notes: Map<String, List<String>> = emptyMap(),
        ): AppKnowledge {
            // A later test with the same title replaces an earlier one
            val testByTitle = tests.associateBy { it.title }

            // For example, a start of "/orders/12?x=1" gives the key "orders", and "/?tab=a"
            // leaves nothing before the '?', so the key becomes null.
            val useCases = coverage.useCases.map { uc ->
                // First path segment of the start, without query or fragment
                val startKey =
                    uc.start?.trim('/')?.substringBefore('/')?.substringBefore('?')?.substringBefore('#')?.takeIf { it.isNotBlank() }

                // The arguments are positional, so their order must match UseCaseRecord's
                // constructor. Each trace line goes either to the evidence list or to the parsed
                // parts, never to both.
                UseCaseRecord(
                    uc.id,
                    uc.title,
                    uc.persona,
                    startKey,
                    uc.foundBy,
                    uc.verdict,
                    uc.state,
                    uc.why,
                    uc.condition,
                    uc.start,
                    uc.commits,
                    // Trace lines marked as evidence, without the marker
                    uc.trace.filter { it.startsWith("evidence ") }
                        .map { it.removePrefix("evidence ") },
                    uc.trace.filterNot { it.startsWith("evidence ") }
                        .map { TracePart.parse(it) },
                    uc.expected,
                    uc.observed,
                    notes[uc.id].orEmpty(),
                    uc.verdict?.let {
                        // Null when the use case has no verdict. Otherwise true only for a
                        // "confirmed" verdict with no recorded differences, so a confirmed case
                        // with differences is false.
                        it == "confirmed" && uc.differences.isEmpty()
                    },
                    uc.differences,
                    uc.steps.map { "${it.intent}: ${it.step.said()}" },
                    testByTitle[uc.title]?.web.orEmpty(),
                    uc.replayed,
                )
            }

            // The purpose is looked up by exact path and is null when coverage has no entry for
            // it.
            val screenRecords = screens.map { s ->
                ScreenSummary(
                    s.path,
                    s.title,
                    s.heading,
                    coverage.purposes[s.path],
                    s.status,
                    s.reachedBy.map { it.said() },
                )
            }

            // Kind is compared exactly and case-sensitively. Each finding lands in exactly one of
            // bugs or disagreements.
            val bugs =
                coverage.findings.filter { it.kind == "bug" }
            val disagreements =
                coverage.findings.filter { it.kind != "bug" }

            // Use cases not covered, routes not reached and endpoints not called
            val gaps = buildList {
                // Gap lines come in a fixed order: use cases, then routes, then endpoints, each in
                // coverage order.
                coverage.useCases.filter { !it.covered }.forEach { uc ->
                    val verdict = uc.verdict?.let { ", $it" }.orEmpty()
                    // A missing verdict or reason is left out rather than printed as "null".
                    val why = uc.why?.let { ": $it" }.orEmpty()
                    add("Use case ${uc.id} \"${uc.title}\": ${uc.state}$verdict$why")
                }
                coverage.routes.filter { !it.reached }.forEach { r ->
                    add("Route ${r.route} (${r.file}:${r.line}): ${r.why ?: "not reached"}")
                }
                coverage.endpoints.filter { !it.reached }.forEach { e ->
                    add("Endpoint ${e.method} ${e.path} (${e.file}:${e.line}): ${e.why ?: "not called"}")
                }
            }

            // All tests are kept, including those whose title matched no use case.
            return AppKnowledge(
                scanId = scanId,
                root = root,
                origin = origin,
                madeAt = madeAt,
                personas = coverage.personas,
                useCases = useCases,
                screens = screenRecords,
                endpoints = coverage.endpoints,
                bugs = bugs,
                disagreements = disagreements,
                gaps = gaps,
                tests = tests,
                summary = coverage.summary,
            )
        }
    }
}
