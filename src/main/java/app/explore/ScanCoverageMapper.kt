/*
 * Converts scan coverage between the scan module's types and the client response types, field by
 * field. toUseCaseCoverage turns one client use case back into the scan form and does not carry
 * over its key or similarTo. toTestScanCoverage converts a whole scan and adds what the scan form
 * lacks: a key per use case, hashed from a signature built with the app's pages, and the keys of
 * use cases whose signatures are alike. Nested steps, code proofs and requests are rebuilt as new
 * objects of the target types. All other fields are passed through as they are.
 */
package app.explore

import com.altatix.automator.scan.CodeProof
import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.ScreenRequest
import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.automator.scan.UseCaseStep
import com.altatix.automator.web.WebStep
import com.altatix.client.request.TestWebStep
import com.altatix.client.response.TestCodeProof
import com.altatix.client.response.TestEndpointCoverage
import com.altatix.client.response.TestPersona
import com.altatix.client.response.TestRouteCoverage
import com.altatix.client.response.TestScanCoverage
import com.altatix.client.response.TestScanFinding
import com.altatix.client.response.TestScreenCall
import com.altatix.client.response.TestSessionNote
import com.altatix.client.response.TestUseCaseCoverage
import com.altatix.client.response.TestUseCaseStep
import com.altatix.testpilot.scenario.AppPage
import com.altatix.testpilot.usecase.UseCaseKey

object ScanCoverageMapper {

    /** Maps a client use case back to the scan's own form. */
    fun toUseCaseCoverage(c: TestUseCaseCoverage): UseCaseCoverage = UseCaseCoverage(
        id = c.id,
        title = c.title,
        foundBy = c.foundBy,
        persona = c.persona,
        state = c.state,
        verdict = c.verdict,
        why = c.why,
        start = c.start,
        condition = c.condition,
        commits = c.commits,
        steps = c.steps.map {
            // Steps keep their order, and each nested client web step is rebuilt as a WebStep from
            // its action, role, name, value and testId.
            UseCaseStep(
                it.intent,
                WebStep(it.step.action, it.step.role, it.step.name, it.step.value, it.step.testId),
                it.picture,
                it.at,
                it.seen,
                it.passed
            )
        },
        observed = c.observed,
        asked = c.asked,
        code = c.code.map { CodeProof(it.file, it.line, it.symbol, it.from, it.to, it.excerpt, it.part) },
        expected = c.expected,
        trace = c.trace,
        differences = c.differences,
        requests = c.requests.map { ScreenRequest(it.method, it.path, it.status) },
        screens = c.screens,
        replayed = c.replayed,
        replay = c.replay,
        formerKeys = c.formerKeys
    )

    /** Maps the scan's coverage to the client form, keying each use case and listing the keys of similar ones. */
    fun toTestScanCoverage(coverage: ScanCoverage, pages: List<AppPage>): TestScanCoverage {
        // Signatures are keyed by id, so if two use cases share an id, the later one's signature
        // wins and both get the same key below.
        val signatures = coverage.useCases.associate { it.id to UseCaseKey.buildSignature(it, pages) }
        // Each signature is hashed once here, so the pairwise checks below reuse the keys instead
        // of hashing again for every pair.
        val keys = signatures.mapValues { (_, signature) -> UseCaseKey.hashSignature(signature) }

        // Each use case is checked against every use case, so the work grows with the square of
        // the count. The key check rules out the use case itself and any other with the same key.
        // Example: if A and B hash to one key and C is 0.7 alike to both, A and B each list C's
        // key, and C lists the shared key only once because of distinct.
        val useCases = coverage.useCases.map { u ->
            // other use cases with a different key whose signature is at least 0.6 alike
            val similar = coverage.useCases
                .filter { other ->
                    keys.getValue(other.id) != keys.getValue(u.id) &&
                        UseCaseKey.similarity(signatures.getValue(u.id), signatures.getValue(other.id)) >= 0.6
                }
                .map { keys.getValue(it.id) }
                .distinct()
            // The key and similarTo are the only fields not taken from the scan form; the rest are
            // copied or mapped one to one.
            TestUseCaseCoverage(
                id = u.id,
                key = keys.getValue(u.id),
                similarTo = similar,
                title = u.title,
                foundBy = u.foundBy,
                persona = u.persona,
                state = u.state,
                verdict = u.verdict,
                why = u.why,
                start = u.start,
                condition = u.condition,
                commits = u.commits,
                steps = u.steps.map {
                    TestUseCaseStep(
                        it.intent,
                        TestWebStep(it.step.action, it.step.role, it.step.name, it.step.value, testId = it.step.testId),
                        it.picture,
                        it.at,
                        it.seen,
                        it.passed
                    )
                },
                observed = u.observed,
                asked = u.asked,
                code = u.code.map {
                    TestCodeProof(it.file, it.line, it.symbol, it.from, it.to, it.excerpt, it.part)
                },
                expected = u.expected,
                trace = u.trace,
                differences = u.differences,
                requests = u.requests.map { TestScreenCall(it.method, it.path, it.status) },
                screens = u.screens,
                replayed = u.replayed,
                replay = u.replay,
                formerKeys = u.formerKeys
            )
        }
        // Personas, routes, endpoints, findings and sessions are each mapped to their client types
        // in their original order, and the summary is passed on unchanged.
        return TestScanCoverage(
            useCases = useCases,
            personas = coverage.personas.map {
                TestPersona(it.name, it.role, it.goals, it.evidence, it.blocked)
            },
            routes = coverage.routes.map {
                TestRouteCoverage(it.route, it.file, it.line, it.reached, it.screen, it.why)
            },
            endpoints = coverage.endpoints.map {
                TestEndpointCoverage(
                    it.method, it.path, it.file, it.line, it.reached,
                    it.status, it.by, it.note, it.why
                )
            },
            findings = coverage.findings.map {
                TestScanFinding(it.at, it.text, it.file, it.line, it.kind)
            },
            sessions = coverage.sessions.map {
                TestSessionNote(it.charter, it.covered, it.bugs, it.questions)
            },
            summary = coverage.summary
        )
    }
}
