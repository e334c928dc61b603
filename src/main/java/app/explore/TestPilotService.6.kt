package app.explore

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.notification.Work
import java.util.concurrent.CancellationException

class TestPilotService(
    private val caseStore: TestCaseStore,
    private val driverFactory: ScenarioHub,
    private val executor: JobTracker,
    private val dispatcher: OperationDispatcher,
) : TestpilotService {
    /** Writes the case through the dispatcher, keyed by the case id. */
    override suspend fun findTestCase(caseId: String): TestCaseResponse =
        dispatcher.run(caseId) { writeTestCase(caseId) }

    /**
     * Writes an intent-only case's steps through its handler, then reads the updated case.
     */
    private suspend fun writeTestCase(caseId: String): TestCaseResponse {
        val fetched = execute { fetchCase(this@TestPilotService, caseId) }
        // Only an intent-only case can be written. Any other case ends with 409 before its handler
        // is touched.
        if (!TestCaseMapper.isIntentOnly(fetched.definition)) {
            throw TestRunException(409, "This test is already written.")
        }
        val handler = handlerForKind(fetched.definition.kind)
        handler.cleanup(fetched)
        return getTestCase(fetched.id)
    }

    override suspend fun listTestRuns(caseId: String): List<TestRunResponse> = execute { listRuns(this, caseId) }

    /** Closes the dispatcher, then the case store. */
    override fun close() {
        dispatcher.close()
        caseStore.close()
    }

    /** Opens a job for the run, hands it to the runner, records the summary, closes it. */
    private suspend fun executeTestRun(
        caseId: String,
        projectId: String,
        request: TestCaseRequest,
    ): TestRunResponse {
        val title = "Test \u201c${request.title}\u201d"

        val kind = "test-run"
        val projectRoot = fetchProjectRoot(projectId)
        val work = Work(kind, title, projectRoot)
        val progress: JobProgress = executor.begin(work)
        try {
            val response = runAndRetryOn401(caseId, projectId, request)
            progress.complete(TestCaseMapper.summarize(response))
            return response
        } catch (e: CancellationException) {
            progress.cancel()
            throw e
        } catch (e: InterruptedException) {
            progress.cancel()
            throw e
        } catch (e: Throwable) {
            progress.fail(ErrorMapper.map(e))
            throw e
        }
    }

    /**
     * Runs the case with the project's access. Access with an API goes through the login retry.
     * Otherwise a kept account without a session signs in before the run, and a run answered
     * with 401 signs the kept account in again and runs once more.
     */
    private suspend fun runAndRetryOn401(
        caseId: String,
        projectId: String,
        request: TestCaseRequest,
    ): TestRunResponse {
        val accountPoster = driverFactory.config
        val projectRoot = fetchProjectRoot(projectId)
        val origin = request.origin
        val runner = request.runner
        val sessionKey = accountPoster.postCredentials(projectRoot, origin, runner)
        val access = driverFactory.accessLoader(projectId, origin)
        val apis = access?.api
        // Access that carries an API is handled by runWithLoginRetry. The session-file check and
        // the single 401 retry below do not apply to it.
        if (access != null && apis != null) {
            return runWithLoginRetry(caseId, projectId, request, sessionKey, access.origin, apis)
        }
        // A kept account without a session file signs in before the run; a failed sign-in ends
        // the run with its message.
        if (access != null && access.account != null && !execute { hasSessionFile(access) }) {
            val signInError = signIn(access)
            if (signInError != null) return buildErrorRun(caseId, projectId, request, sessionKey, signInError)
        }
        // Every response gets the session key, including error runs built from it, so callers
        // always see which session was posted.
        val first = runTestCase(caseId, projectId, request, access).copy(sessionKey = sessionKey)
        // Without access there is nothing to sign in with, so even a 401 is returned as it stands.
        if (access == null || !isUnauthorized(request, first)) {
            return first
        }
        // Without a kept account there is no way to sign in again, so the run ends with guidance
        // instead of retrying.
        val signInMessage = if (access.account == null) {
            "The app answered 401: it does not take the kept sign-in any more. Sign in again in Set up, or give a test account there so runs sign themselves in."
        } else {
            signIn(access)
        }
        if (signInMessage != null) {
            return buildErrorRun(caseId, projectId, request, sessionKey, signInMessage)
        }
        // There is only one retry. A second 401 ends the run. The account is non-null here,
        // because a null account already returned above.
        val retried = runTestCase(caseId, projectId, request, access).copy(sessionKey = sessionKey)
        if (isUnauthorized(request, retried)) {
            val account = access.account
            return buildErrorRun(
                caseId,
                projectId,
                request,
                sessionKey,
                "The app answered 401 though ${account?.loginName()} had just signed in: this API may sign in another way than the web app.",
            )
        }
        return retried
    }

    /** Handles the cases of one kind. */
    private interface CaseRunner {
        suspend fun runCase(testCase: TestCaseResponse): TestRunResponse

        suspend fun listRuns(testCase: TestCaseResponse, projectId: String): List<TestRunResponse>

        suspend fun cleanup(testCase: TestCaseResponse)
    }

    companion object
}
