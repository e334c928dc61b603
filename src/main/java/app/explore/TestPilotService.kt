package app.explore

import com.altatix.client.request.TestScenarioMessage
import com.altatix.client.request.TestScenarioRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestScenarioResponse

class TestPilotService(
    private val aiClient: AiClient? = null,
    private val referenceLookup: ReferenceLookup? = null,
) : TestPilot {

    interface CaseActions {
        suspend fun runCase(testCase: TestCaseResponse): TestRunResponse

        suspend fun runRepeatedly(testCase: TestCaseResponse, reason: String): List<TestRunResponse>

        suspend fun writePlannedCase(testCase: TestCaseResponse)
    }

    private val caseActions: CaseActions = object : CaseActions {

        override suspend fun runCase(testCase: TestCaseResponse): TestRunResponse {
            val id = testCase.id
            // Intent-only cases have no steps to run, so they are refused with 409 before
            // validation and must go through writePlannedCase first.
            if (TestCaseMapper.isIntentOnly(testCase.definition)) {
                throw TestRunException(409, "This test is planned: write it first.")
            }

            validateCase(testCase.definition)

            val run = runCaseInProject(testCase.id, testCase.project, testCase.definition)

            // Attach the run to the stored case, if it still exists.
            val saved = runGuarded {
                // A case deleted while the run was in flight is not found, so the run is dropped
                // and the pass hook below is skipped.
                store.find(id)?.also {
                    store.addRun(run, maxRetainedRuns = retryLimit)
                }
            }

            // The pass hook fires only when the run was attached to a stored case.
            if (saved != null && run.state == "passed") {
                onRunPassed(id)
            }

            return run
        }

        override suspend fun runRepeatedly(testCase: TestCaseResponse, reason: String): List<TestRunResponse> =
            List(3) {
                repeatCaseInProject(testCase.id, testCase.project, testCase.definition)
            }

        override suspend fun writePlannedCase(testCase: TestCaseResponse) {
            val definition = testCase.definition
            val prompt = buildString {
                appendLine("Write this planned test, step by step, as requests.")
                appendLine("Title: ${definition.title}")
                definition.notes?.let { notes ->
                    appendLine("Why: $notes")
                }
                if (definition.screens.isNotEmpty()) {
                    appendLine("Endpoint: ${definition.screens.joinToString()}")
                }
                appendLine("Steps:")
                for (intent in definition.intents) {
                    appendLine("- $intent")
                }
            }

            val response = saveScenario(
                testCase.project,
                TestScenarioRequest(
                    definition.origin,
                    listOf(TestScenarioMessage("person", prompt)),
                    runner = definition.runner,
                ),
            )

            // A definition counts only when there are no problems; otherwise the 422 carries the
            // first problem, or the reply when the list is empty.
            val generated = response.definition?.takeIf { response.problems.isEmpty() }
                ?: throw TestRunException(422, response.problems.firstOrNull() ?: response.reply)

            // The operator's own wording wins over the generated one.
            val merged = generated.copy(
                title = definition.title,
                notes = definition.notes ?: generated.notes,
                group = definition.group,
                priority = definition.priority,
                category = definition.category,
                intents = definition.intents,
                screens = definition.screens,
                runner = definition.runner ?: generated.runner,
                basis = definition.basis,
                sources = definition.sources,
            )
            updateTestCase(testCase.project, merged, testCase.id)

            response.run?.let { run ->
                runGuarded {
                    // The generated run is re-keyed to this case's id, so it lands on the planned
                    // case.
                    store.addRun(run.copy(testCaseId = testCase.id), maxRetainedRuns = retryLimit)
                }
            }

            // No run, or a run that did not pass, means no pass hook.
            if (response.run?.state == "passed") {
                onScenarioPassed(testCase.id)
            }
        }
    }

    override fun testCases(project: String): List<TestCaseResponse> {
        validateProjectId(project)
        return store.list(project, includeArchived = false)
    }

    override fun testCase(project: String, testCaseId: String): TestCaseResponse? {
        validateProjectId(project)
        validateTestCaseId(testCaseId)
        // Lookup by id alone, so a case from another project or a soft-deleted one returns null.
        return store.find(testCaseId)
            ?.takeIf { stored -> stored.project == project && stored.deletedAt == null }
    }

    suspend fun saveScenario(project: String, request: TestScenarioRequest): TestScenarioResponse {
        validateProjectId(project)
        val index = index(project)
        val generated = inspectRequest(project, planRequest(index, request))
        val lookup = lookup(project, index)

        lookup?.requireReferences(generated.correlated.definition)
        // Either a missing definition or a reported failure takes the failure reply.
        val generation = if (generated.correlated.definition == null || generated.failure != null) {
            saveFailureReply(project, request, generated.correlated)
        } else {
            runScenario(project, index, generated.correlated)
        }

        return generation
    }

    private fun saveFailureReply(
        project: String,
        request: TestScenarioRequest,
        testCase: TestCaseResponse?,
    ): TestScenarioResponse {
        // Nothing is saved unless the caller asked for it and the case has a non-blank title.
        val saved = if (request.saveFailure && testCase != null && testCase.definition.title.isNotBlank()) {
            saveTestCase(project, testCase.definition)
        } else {
            null
        }
        val reply = buildString {
            append("I could not turn that text into a test.")
            if (saved != null) {
                append(" Saved it on this page as It needs editing.")
            }
            saved?.definition?.problems?.let { problems ->
                append(' ')
                append(problems.joinToString())
            }
        }

        return TestScenarioResponse(
            reply = reply,
            testCase = saved,
        )
    }

}
