package app.explore;

import com.altatix.client.request.TestGenerateRequest;
import com.altatix.client.request.TestUseCaseConfirmRequest;
import com.altatix.client.response.TestGenerateResponse;
import com.altatix.client.response.TestScanResponse;
import com.altatix.testpilot.explore.UseCasePlan;

import java.nio.file.Path;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * The scan surface: start, watch, list, read, export, and drop scans.
 */
public interface TestScanService extends AutoCloseable {

    /**
     * A scan for an instance.
     */
    Object fetchScan(String name, String instance, Continuation<? super TestScanResponse> $completion);

    /**
     * A context's scan.
     */
    Object loadScan(String name, Continuation<? super TestScanResponse> $completion);

    /**
     * Confirms use cases into a scan.
     */
    Object confirmUseCases(String name, TestUseCaseConfirmRequest request, Continuation<? super TestScanResponse> $completion);

    /**
     * Removes a saved scan.
     */
    Object deleteScan(String name, Continuation<? super Unit> $completion);

    /**
     * The context's scan.
     */
    Object getScan(String name, Continuation<? super TestScanResponse> $completion);

    /**
     * Finds a scan for an instance.
     */
    Object findScan(String name, String instance, Continuation<? super TestScanResponse> $completion);

    /** All saved scans for a context. */
    Object listScans(String name, Continuation<? super List<TestScanResponse>> $completion);

    /**
     * The scans for a context, as they are pushed.
     */
    Flow<TestScanResponse> watchScan(String name);

    /**
     * The context's scan state.
     */
    Object getScanStatus(String name, Continuation<? super TestScanResponse> $completion);

    /**
     * Applies a use-case plan as a scan.
     */
    Object applyUseCasePlan(String name, UseCasePlan request, Continuation<? super TestScanResponse> $completion);

    /**
     * Generates tests for a context.
     */
    Object generateTests(String name, TestGenerateRequest request, Continuation<? super TestGenerateResponse> $completion);

    /**
     * Exports a scan report and returns its path.
     */
    Object exportScan(String name, String instance, int index, Continuation<? super Path> $completion);

    /**
     * Exports one call out of a scan as an archive and returns its path.
     */
    Object exportScanArchive(String name, String instance, String key, Continuation<? super Path> $completion);

    /**
     * Does nothing and throws no checked exception, unlike AutoCloseable.close, so callers need no
     * catch. Any implementation owning resources must override it, since the default frees
     * nothing.
     */
    @Override
    default void close() {}
}
