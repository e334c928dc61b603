package app.explore

import com.altatix.client.request.TestGenerateRequest
import com.altatix.client.request.TestUseCaseConfirmRequest
import com.altatix.client.response.TestGenerateResponse
import com.altatix.client.response.TestScanResponse
import com.altatix.testpilot.explore.UseCasePlan
import kotlinx.coroutines.flow.Flow
import java.nio.file.Path

/**
 * The scan surface: start, watch, list, read, export, and drop scans.
 */
interface TestScanService : AutoCloseable {

    /**
     * Starts a scan of the project's target, the first web one when none is named.
     */
    suspend fun startScan(projectId: String, targetId: String?): TestScanResponse

    /**
     * A context's scan.
     */
    suspend fun loadScan(projectId: String): TestScanResponse?

    /**
     * Confirms use cases into a scan.
     */
    suspend fun confirmUseCases(projectId: String, request: TestUseCaseConfirmRequest): TestScanResponse

    /**
     * Stops the project's scan going on.
     */
    suspend fun stopScan(projectId: String)

    /**
     * Resumes the project's latest scan when it stopped or failed.
     */
    suspend fun resumeScan(projectId: String): TestScanResponse

    /**
     * Finds a scan for an instance.
     */
    suspend fun findScan(projectId: String, scanId: String): TestScanResponse

    /** All saved scans for a context. */
    suspend fun listScans(projectId: String): List<TestScanResponse>

    /**
     * The scans for a context, as they are pushed.
     */
    fun watchScan(projectId: String): Flow<TestScanResponse>

    /**
     * Starts planning tests from the project's finished scan.
     */
    suspend fun startPlan(projectId: String): TestScanResponse

    /**
     * Applies a use-case plan as a scan.
     */
    suspend fun applyUseCasePlan(projectId: String, plan: UseCasePlan): TestScanResponse

    /**
     * Generates tests for a context.
     */
    suspend fun generateTests(projectId: String, request: TestGenerateRequest): TestGenerateResponse

    /**
     * The picture of a scan's screen, or null when there is none.
     */
    suspend fun findScreenImage(projectId: String, scanId: String, index: Int): Path?

    /**
     * A file of a scan's use-cases folder, or null when there is none.
     */
    suspend fun findUseCaseFile(projectId: String, scanId: String, file: String): Path?

    /**
     * Does nothing and throws no checked exception, unlike AutoCloseable.close, so callers need no
     * catch. Any implementation owning resources must override it, since the default frees
     * nothing.
     */
    override fun close() {}
}
