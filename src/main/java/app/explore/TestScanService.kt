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
     * A scan for an instance.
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
     * Removes a saved scan.
     */
    suspend fun stopScan(projectId: String)

    /**
     * The context's scan.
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
     * The context's scan state.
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
     * Exports a scan report and returns its path.
     */
    suspend fun findScreenImage(projectId: String, scanId: String, index: Int): Path?

    /**
     * Exports one call out of a scan as an archive and returns its path.
     */
    suspend fun findUseCaseFile(projectId: String, scanId: String, file: String): Path?

    /**
     * Does nothing and throws no checked exception, unlike AutoCloseable.close, so callers need no
     * catch. Any implementation owning resources must override it, since the default frees
     * nothing.
     */
    override fun close() {}
}
