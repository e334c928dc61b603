package app.explore

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestPlanEditRequest
import com.altatix.client.request.TestScenarioMessage
import com.altatix.client.request.TestScenarioRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestProofResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.testpilot.TestAccess
import com.altatix.testpilot.web.CodeBehind
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class TestPilotService(
    private val store: TestStore,
    private val scenarioBuilder: ScenarioBuilder,
    private val runProjectResolver: RunProjectResolver,
    private val caseCodeBuilder: CaseCodeBuilder,
    private val now: () -> Long,
    private val maxRecentRuns: Int,
    private val diagnoser: Diagnoser
) : TestPilotApi {
    /**
     * Holds the latest run per case id; update applies atomically, so concurrent publishes for
     * different cases keep each other's entries.
     */
    private val runStates = MutableStateFlow<Map<String, TestRunResponse>>(emptyMap())

    private suspend fun runWithHeader(
        project: String,
        caseId: String,
        request: TestCaseRequest,
        user: String,
        header: Pair<String, String>
    ): TestRunResponse {
        // The header goes only into the copy used for this run; the caller's request is unchanged.
        val run = runTestCase(project, caseId, request.copy(headers = request.headers + header), null)
        return run.copy(user = user)
    }

    private fun casesWithLastRun(project: String): List<TestCaseResponse> =
        store.testCases(project).map { case ->
            case.copy(lastRun = store.runs(case.id, 1).firstOrNull())
        }

    private fun caseWithLastRun(caseId: String): TestCaseResponse =
        requireCase(caseId).copy(lastRun = store.runs(caseId, 1).firstOrNull())

    private fun saveSources(case: TestCaseResponse, sources: Map<String, String>) {
        store.saveTestCase(
            case.copy(
                definition = case.definition.copy(sources = sources),
                updatedAt = now()
            )
        )
    }

    private fun storeCase(caseId: String?, project: String, request: TestCaseRequest): TestCaseResponse {
        val existing = caseId?.let { requireCase(it) }
        // An update keeps its project, id and creation time; only a new case gets a fresh id and a
        // creation time of now.
        if (existing != null && existing.project != project) {
            throw StatusException(409, "A case cannot move to another project.")
        }
        val now = now()
        val saved = TestCaseResponse(
            existing?.id ?: UUID.randomUUID().toString(),
            project,
            request,
            existing?.createdAt ?: now,
            now
        )
        store.saveTestCase(saved)
        // lastRun is null when the case has no runs yet.
        return saved.copy(lastRun = store.runs(saved.id, 1).firstOrNull())
    }

    private fun removeCase(caseId: String) {
        requireCase(caseId)
        store.deleteTestCase(caseId)
    }

    private fun applyPlanEdit(replaceTestRequest: TestPlanEditRequest, project: String) {
        // Every referenced id is checked before any write, so a missing case or one from another
        // project fails the whole edit with nothing saved or deleted.
        val existingCases = replaceTestRequest.saved.mapNotNull { it.id }
            .plus(replaceTestRequest.removed)
            .distinct()
            .associateWith { caseId -> store.getTestCase(caseId) }
        for ((caseId, existing) in existingCases) {
            if (existing == null) {
                throw StatusException(404, "There is no test case $caseId.")
            }
            if (existing.project != project) {
                throw StatusException(409, "A test cannot move to another project.")
            }
        }
        val now = now()
        // Each case gets now plus its index, keeping the request order in the timestamps; with
        // three cases at time 100 they get 100, 101 and 102.
        replaceTestRequest.saved.forEachIndexed { index, replacement ->
            val existing = replacement.id?.let(existingCases::getValue)
            val intentChanged = existing != null &&
                existing.definition.intents != replacement.definition.intents
            // Changed intents drop the generated output and the proof of the saved case.
            val definition = replacement.definition
                .copy(definedCases = CaseDefinitions.definedCases(existing?.definition, replacement.definition))
                .let { if (intentChanged) it.copy(intentOutputPort = emptyList(), tags = emptyList()) else it }
            val saved = TestCaseResponse(
                existing?.id ?: UUID.randomUUID().toString(),
                project,
                definition,
                existing?.createdAt ?: (now + index),
                now + index,
                proof = existing?.proof?.takeUnless { intentChanged }
            )
            store.saveTestCase(saved)
        }
        // Removals run after the saves, so an id that is both saved and removed ends up deleted.
        replaceTestRequest.removed.forEach { store.deleteTestCase(it) }
    }

    private fun saveProof(runs: List<TestRunResponse>, caseId: String, proof: TestProofResponse) {
        for (run in runs) {
            store.saveTestRun(run, maxRecentRuns)
        }
        // The case is read again after the runs are stored, so the proof lands on its current
        // stored version.
        store.saveTestCase(requireCase(caseId).copy(proof = proof))
    }

    private fun asApiCase(scenario: TestScenarioRequest, case: TestCaseRequest): TestCaseRequest =
        case.copy(kind = "api", origin = scenario.origin)

    private fun messageText(message: TestScenarioMessage): CharSequence = message.text

    private fun recentRuns(caseId: String): List<TestRunResponse> {
        requireCase(caseId)
        return store.runs(caseId, maxRecentRuns)
    }

    private fun hasSession(access: TestAccess): Boolean = Files.isRegularFile(access.session)

    private fun isSessionFile(path: Path): Boolean = Files.isRegularFile(path)

    // Keeps the generated output only while the stored case still has the intents it was built from.
    private fun recordCodeBehindRun(
        case: TestCaseResponse,
        tags: List<String>?,
        request: TestCaseRequest,
        codeBehind: CodeBehind,
        run: TestRunResponse
    ) {
        // When the case has been deleted in the meantime, neither the output nor the run is
        // stored.
        val current = store.getTestCase(case.id) ?: return
        val definition = current.definition
        // The output is kept only when the intents it was built from still match the stored case.
        if (tags != null && CaseDefinitions.needsCodeBehind(definition) && definition.intents == request.intents) {
            // The proof is cleared because the stored sources change.
            store.saveTestCase(
                current.copy(
                    definition = definition.copy(tags = tags, sources = definition.sources + codeBehind.hashes),
                    updatedAt = now(),
                    proof = null
                )
            )
        }
        // The run is saved whether or not the output was kept, as long as the case still exists.
        store.saveTestRun(run, maxRecentRuns)
    }

    private fun publishRun(live: Boolean, case: TestCaseResponse, run: TestRunResponse, steps: List<String>) {
        // Nothing is published unless the run is live.
        if (live) {
            runStates.update { states ->
                states + (case.id to run.copy(updatedAt = now(), steps = steps))
            }
        }
    }

    private fun newRunResponse(
        runId: String,
        case: TestCaseResponse,
        request: TestCaseRequest,
        startedAt: Long,
        attempt: Int,
        user: String?,
        status: String,
        steps: List<String>
    ): TestRunResponse = TestRunResponse(
        runId,
        case.id,
        case.project,
        request.title,
        request.origin,
        status,
        startedAt,
        now(),
        "",
        steps,
        attempt,
        user
    )

    // Only well-formed ids and names that point at an existing file are returned.
    private fun runArtifact(runId: String, fileName: String): Path? =
        runProjectResolver.projectRoot()
            ?.resolve("runs")
            ?.resolve(runId)
            ?.resolve(fileName)
            ?.takeIf { path ->
                runIdPattern.matches(runId) && fileNamePattern.matches(fileName) && Files.isRegularFile(path)
            }

    private fun headerName(header: Pair<String, String>): CharSequence = header.first

    companion object {
        private lateinit var emptyTags: List<String>
        private lateinit var runIdPattern: Regex
        private lateinit var fileNamePattern: Regex
    }

    private interface CaseRunner {
        suspend fun runCase(case: TestCaseResponse): TestRunResponse

        suspend fun runFlow(case: TestCaseResponse, flow: String): List<TestRunResponse>

        suspend fun cleanupTestRun(case: TestCaseResponse)
    }
}
