package app.explore

import com.altatix.automator.api.ApiCaseFinished
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestStepResultResponse
import com.altatix.testpilot.ApiAccess
import com.altatix.testpilot.TestAccess
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first

class TestPilotService(
    private val caseStore: TestStore,
    private val draftModels: SignInConfig,
    private val clock: () -> Long
) : TestpilotService {
    // Runs the case with a sign-in token and, on an unexpected 401, signs in again once and retries.
    private suspend fun runWithLoginRetry(
        projectName: String,
        environment: String,
        request: TestCaseRequest,
        cacheScope: String,
        fingerprint: String,
        access: ApiAccess
    ): TestRunResponse {
        val firstToken = try {
            resolveSignInToken(environment, fingerprint, access, forceFresh = false)
        } catch (e: ApiRequestException) {
            // A sign-in failure becomes an error run carrying its message instead of propagating.
            return buildErrorRun(projectName, environment, request, cacheScope, e.message.orEmpty())
        }

        val run = executeWithHeaders(
            projectName = projectName,
            environment = environment,
            request = request,
            cacheScope = cacheScope,
            headers = firstToken
        )

        if (!isUnauthorized(request = request, run = run)) {
            return run
        }

        // Without a login endpoint no fresh token can be had, so the 401 ends the run here.
        if (access.login == null) {
            return buildErrorRun(
                projectName = projectName,
                environment = environment,
                request = request,
                cacheScope = cacheScope,
                message = "The API answered 401: it does not take the token in Set up any more (it " +
                        "may have expired). Give a new one there, sign in in the browser again, or " +
                        "sign in through its login endpoint so runs get their own."
            )
        }

        // This is the single retry: a second unexpected 401 below ends in an error run, never
        // another attempt.
        val retrySignIn = try {
            resolveSignInToken(environment, fingerprint, access, forceFresh = true)
        } catch (e: ApiRequestException) {
            return buildErrorRun(projectName, environment, request, cacheScope, e.message.orEmpty())
        }

        val retried = executeWithHeaders(
            projectName = projectName,
            environment = environment,
            request = request,
            cacheScope = cacheScope,
            headers = retrySignIn
        )

        if (!isUnauthorized(request = request, run = retried)) {
            return retried
        }

        return buildErrorRun(
            projectName = projectName,
            environment = environment,
            request = request,
            cacheScope = cacheScope,
            message = "The API answered 401 with a token just got from POST " +
                    "${access.auth.loginPath}: it may take the token in another header than " +
                    "${access.auth.header}."
        )
    }

    private suspend fun runTestCase(
        projectName: String,
        environment: String,
        request: TestCaseRequest,
        access: TestAccess?
    ): TestRunResponse {
        // Use the saved session when its file is there, else the configured runner.
        val sessionPath = access?.session?.takeIf { io { it.isRegularFile() } }
        val runner = sessionPath?.let { draftModels.sessionFactory(it) } ?: draftModels.config

        // Each run gets a fresh random tag, so values built from it differ between runs.
        val inputs = mapOf("run" to ApiRunner.tagFor(SampleData.randomToken()))

        val result = try {
            // Progress events are skipped; this waits for the first finished event and takes its
            // result.
            runner.streamCase(
                test = TestCaseMapper.toApiCase(request),
                baseUrl = request.origin,
                execution = inputs
            ).filterIsInstance<ApiCaseFinished>().first().result
        } catch (e: IllegalArgumentException) {
            // Bad case input from the runner surfaces as a 422 with the runner's message.
            throw TestRunException(
                status = 422,
                message = e.message.orEmpty()
            )
        }

        val runId = UUID.randomUUID().toString()
        return TestCaseMapper.buildRunResponse(
            runId = runId,
            project = projectName,
            environment = environment,
            request = request,
            result = result
        )
    }

    // True when the last step failed with a 401 that the test did not expect.
    private fun isUnauthorized(request: TestCaseRequest, run: TestRunResponse): Boolean {
        // A run with no steps is never treated as unauthorized.
        val failed = run.steps.lastOrNull() ?: return false
        if (failed.passed) return false
        // Only a failing last step with status 401 counts, and only when the request's step at
        // that index did not itself expect 401. An index past the request's steps gives no
        // expectation, so it counts as unexpected.
        if (failed.status != 401) return false

        return request.steps.getOrNull(failed.index)?.expect?.status != 401
    }

    private suspend fun signIn(access: TestAccess): String? {
        try {
            draftModels.runner(access)
        } catch (e: ApiRequestException) {
            return e.message.orEmpty()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Keeps only the first line of the message, or the exception's class name when there
            // is none.
            val detail = e.message?.lineSequence()?.firstOrNull() ?: e::class.simpleName
            return "Could not sign in at ${access.origin}: $detail"
        }
        // Null means sign-in succeeded; any string is the error to show.
        return null
    }

    private fun buildErrorRun(
        projectName: String,
        environment: String,
        request: TestCaseRequest,
        cacheScope: String,
        message: String
    ): TestRunResponse {
        // Start and end share one timestamp, since nothing ran.
        val now = clock()
        val run = TestRunResponse(
            UUID.randomUUID().toString(),
            projectName,
            environment,
            request.title,
            request.origin,
            "error",
            now,
            now,
            "",
            listOf(
                TestStepResultResponse(
                    index = 0,
                    method = "Sign in",
                    path = "",
                    resolvedUrl = request.origin,
                    passed = false,
                    error = message
                )
            ),
            request.steps.size,
            cacheScope
        )
        return run
    }

    private interface CaseRunner {
        suspend fun runCase(testCase: TestCaseResponse): TestRunResponse
        suspend fun listRuns(testCase: TestCaseResponse, cacheScope: String): List<TestRunResponse>
        suspend fun cleanup(testCase: TestCaseResponse)
    }

    companion object
}
