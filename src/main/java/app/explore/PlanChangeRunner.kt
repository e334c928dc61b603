package app.explore

import com.altatix.client.response.TestScanResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class PlanChangeRunner(
    private val block: suspend (TestScanResponse, (((TestScanResponse) -> TestScanResponse) -> Unit)) -> Unit,
    private val scanResponse: TestScanResponse,
    private val planner: ScanManager,
    private val scanKey: String,
) {
    suspend fun runScope(scope: CoroutineScope) {
        var savedError: Throwable? = null
        // Any error, cancellation included, is held until the busy flag and the job entry are
        // cleared, then rethrown.
        // Applies the change only while the held scan is still the one this job started.
        try { block(scanResponse) { change -> planner.updateScan(scanKey, scanResponse, change) } } catch (t: Throwable) { savedError = t }
        // NonCancellable lets this run after cancellation. The flag is cleared only if the state
        // still carries this scan's id, and a failure there is swallowed.
        withContext(NonCancellable) {
            planner.scans.value[scanKey]
                ?.takeIf { it.id == scanResponse.id }
                ?.let { runCatching { planner.updateBusy(it, false) } }
        }
        planner.activeJobs.remove(scanKey)
        savedError
            ?.let { throw it }
        return
    }
}
