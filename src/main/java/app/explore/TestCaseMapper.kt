package app.explore

import com.altatix.automator.api.ApiCase
import com.altatix.automator.api.ApiCaseResult
import com.altatix.automator.api.ApiExpect
import com.altatix.automator.api.ApiStep
import com.altatix.automator.api.ApiStepResult
import com.altatix.automator.api.JsonCheck
import com.altatix.automator.web.WebStep
import com.altatix.client.request.TestBasis
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestStepRequest
import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestStepResultResponse

/** Maps a test case onto a run: validation, the engine case, the response, the summary. */
object TestCaseMapper {
    private val KINDS = setOf("api", "web")
    private val MODES = setOf("test", "observe")
    private const val MAX_STEP_CNT = 100

    fun validate(c: TestCaseRequest): List<String> =
        if (isIntentOnly(c)) {
            buildList {
                if (c.title.isBlank()) add("A test needs a title.")
                if (c.kind !in KINDS) add("${c.kind} is not a kind of test; use api or web.")
                // A parse failure with no message still adds an entry, as an empty string.
                runCatching { OriginParser.parseOrigin(c.origin) }.exceptionOrNull()?.let { add(it.message.orEmpty()) }
            }
        } else if (c.kind == "web" && c.spec != null) {
            // A web case with its own spec: only the spec itself is checked here.
            buildList {
                if (c.title.isBlank()) add("A test needs a title.")
                runCatching { OriginParser.parseOrigin(c.origin) }.exceptionOrNull()?.let { add(it.message.orEmpty()) }
                SpecLinter.lintSpec(c.spec.orEmpty()).forEach { add(it.message) }
            }
        } else if (c.kind == "web") {
            buildList {
                if (c.title.isBlank()) add("A test needs a title.")
                runCatching { OriginParser.parseOrigin(c.origin) }.exceptionOrNull()?.let { add(it.message.orEmpty()) }
                c.web.forEachIndexed { i, step ->
                    WebStep(step.action, step.role, step.name, step.value).problem()?.let { add("Step ${i + 1}: $it") }
                }
                // A test that drives the page but observes no outcome asserts nothing.
                if (c.web.none { it.action in WebStep.CHECKS }) {
                    add("A web test needs at least one check (see, see text or url).")
                }
            }
        } else {
            buildList {
                if (c.kind != "api") add("${c.kind} is not a kind of test; use api or web.")
                if (c.mode !in MODES) add("${c.mode} is not a mode; use test or observe.")
                runCatching { OriginParser.parseOrigin(c.origin) }.exceptionOrNull()?.let { add(it.message.orEmpty()) }
                // An oversized case keeps going through the other checks, so all problems are
                // reported together.
                if (c.steps.size > MAX_STEP_CNT) add("A case has at most $MAX_STEP_CNT steps.")
                if (c.mode == "observe") {
                    c.steps.forEachIndexed { i, step ->
                        if (step.method.uppercase() !in ObserveRules.readOnlyMethods()) {
                            add("Step ${i + 1} (${step.name}) sends ${step.method.uppercase()}; an observe case only reads (GET, HEAD, OPTIONS).")
                        }
                    }
                }
                // Also the problems found in the engine case built from this request.
                addAll(ObserveRules.caseProblems(toApiCase(c)))
            }
        }

    /**
     * Whether this case carries only intents: no spec, no API steps and no web steps.
     */
    fun isIntentOnly(c: TestCaseRequest): Boolean =
        c.spec == null && c.steps.isEmpty() && c.web.isEmpty() && c.intents.isNotEmpty()

    fun toApiCase(c: TestCaseRequest): ApiCase =
        ApiCase(title = c.title, steps = c.steps.map(::toApiStep), headers = c.headers)

    private fun toApiStep(s: TestStepRequest): ApiStep =
        ApiStep(
            name = s.name,
            method = s.method.uppercase(),
            path = s.path,
            query = s.query,
            headers = s.headers,
            json = s.json,
            body = s.body,
            expect = ApiExpect(
                status = s.expect.status,
                json = s.expect.json.map {
                    JsonCheck(it.path, it.equalTo, it.present, it.type, it.contains)
                },
                headers = s.expect.headers,
                maxMs = s.expect.maxMs,
            ),
            save = s.save,
            timeoutMs = s.timeoutMs,
        )

    fun buildRunResponse(
        runId: String,
        caseId: String?,
        project: String,
        case: TestCaseRequest,
        result: ApiCaseResult,
    ): TestRunResponse = TestRunResponse(
        id = runId,
        caseId = caseId,
        project = project,
        title = case.title,
        origin = case.origin,
        state = result.status.name.lowercase(),
        startedAt = result.startedAt,
        endedAt = result.endedAt,
        trace = result.traceId,
        steps = result.steps.map(::toStepResponse),
        stepCount = case.steps.size,
    )

    private fun toStepResponse(s: ApiStepResult): TestStepResultResponse =
        TestStepResultResponse(
            index = s.index,
            name = s.name,
            method = s.method,
            url = s.url,
            passed = s.passed,
            requestHeaders = s.requestHeaders,
            requestBody = s.requestBody,
            status = s.status,
            responseHeaders = s.responseHeaders,
            responseBody = s.responseBody,
            elapsedMs = s.elapsedMs,
            saved = s.saved,
            failures = s.failures,
            error = s.error,
            spanId = s.spanId,
        )

    /**
     * Settle the intent-to-check mapping for a case, carrying over the stored
     * case's mapping by intent text.
     */
    fun resolveBasis(stored: TestCaseRequest?, c: TestCaseRequest): List<TestBasis> {
        if (stored == null) {
            // No stored case: keep the client's mapping where it points at an
            // intent, or assume one per intent when none came.
            return if (c.basis.isEmpty()) {
                c.intents.indices.map { assumedBasis(it) }
            } else {
                // Entries whose intent index falls outside the new intents are dropped, not
                // renumbered.
                c.basis.filter { it.intent in c.intents.indices }
            }
        }
        // A stored basis follows its intent by text to the intent's new index.
        val existing = stored.basis.mapNotNull { b ->
            stored.intents.getOrNull(b.intent)?.let { it to b }
        }.toMap()
        // Example: stored intents ["a", "b"] with a basis on "b", and new intents ["b", "c", "a"].
        // The basis moves to index 0, "c" is new and gets an assumed basis at 2, and "a" keeps
        // none. With duplicate stored texts, toMap keeps the last basis for that text.
        val storedIntents = stored.intents.toSet()
        return c.intents.mapIndexedNotNull { i, text ->
            when {
                text in existing -> existing.getValue(text).copy(intent = i)
                text !in storedIntents -> assumedBasis(i)
                else -> null // stored text that had no basis stays without one
            }
        }
    }

    /** One line saying what the run decided, and where it stopped. */
    fun summarize(response: TestRunResponse): String {
        // The last step that did not pass is where a run that did not pass stopped; a passed run may
        // have retried a step that failed. The count compares results returned against steps requested.
        val failed = response.steps.lastOrNull { !it.passed }?.takeIf { response.state != "passed" }
        // This matches the lowercased status name set in buildRunResponse.
        val verb = if (response.state == "error") "Could not run" else "Failed"
        if (failed == null) {
            // A run that failed or could not run with no step to blame says so, not passed.
            if (response.state == "failed" || response.state == "error") return "$verb: ${response.steps.size} of ${response.stepCount} steps passed."
            return "Passed: ${response.steps.size} of ${response.stepCount} steps."
        }
        // An error message wins over check failures. With neither present, the reason is empty.
        val why = failed.error ?: failed.failures.firstOrNull().orEmpty()
        // Step indexes are zero-based, so they are shown plus one.
        return "$verb at step ${failed.index + 1} (${failed.name}): $why"
    }

    /** A basis assumed for an intent that came without one. */
    private fun assumedBasis(intent: Int): TestBasis =
        TestBasis(intent = intent, how = "assumed")
}
