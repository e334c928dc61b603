package app.explore

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestProofResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.notification.Work
import java.util.concurrent.CancellationException

internal class TestPilotService(
    private val caseStore: TestStore,
    private val driverFactory: ScenarioHub,
    private val executor: WorkTracker,
    private val clock: () -> Long,
) : TestPilotApi {
    override suspend fun runTestCase(
        projectId: String,
        request: TestCaseRequest,
    ): TestRunResponse {
        fetchProject(projectId)
        validateCase(request)
        return executeTestRun(null, projectId, request)
    }

    /**
     * Runs the proof of a stored case, reports the outcome on a work handle and
     * syncs the case's sources once it is proven.
     */
    private suspend fun runProof(caseId: String) {
        val case = execute { readCase(caseId) }
        val definition = case.definition
        // Rejected before a work handle is opened, so planned cases leave no work entry.
        if (TestCaseMapper.isIntentOnly(definition)) {
            throw TestRunException(409, "This test is planned: write it first.")
        }
        validateCase(definition)
        val work = executor.begin(
            Work("test-run", "Proof of “${definition.title}”", fetchProjectRoot(case.project)),
        )
        val proof: TestProofResponse
        try {
            val creds = driverFactory.config.postCredentials(
                fetchProjectRoot(case.project),
                definition.origin,
                definition.runner,
            )
            val handler = handlerForKind(definition.kind)
            val runs = handler
                .listRuns(case, creds)
                .map { run -> run.copy(proof = true) }
            proof = ProofSummarizer.summarize(runs, clock())
            // Recorded before completing the work, so a store failure marks the work failed
            // instead.
            execute { caseStore.recordProof(caseId, runs, proof) }
            work.complete(ProofSummarizer.describe(proof))
        } catch (e: CancellationException) {
            work.cancel()
            throw e
        } catch (e: InterruptedException) {
            work.cancel()
            throw e
        } catch (e: Throwable) {
            work.fail(ErrorMapper.map(e))
            throw e
        }
        // Outside the try, so a sync failure is not reported on a work handle that is already
        // completed; unproven cases are never synced.
        if (proof.proven) syncCaseSources(caseId)
    }

    private interface CaseRunner {
        suspend fun run(case: TestCaseResponse): TestRunResponse

        suspend fun listRuns(case: TestCaseResponse, credentials: String): List<TestRunResponse>

        suspend fun release(case: TestCaseResponse)
    }

    internal companion object
}
