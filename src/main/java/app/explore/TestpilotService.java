package app.explore;

import com.altatix.client.request.TestCaseRequest;
import com.altatix.client.request.TestPlanEditRequest;
import com.altatix.client.request.TestScenarioRequest;
import com.altatix.client.response.TestCaseResponse;
import com.altatix.client.response.TestRunResponse;
import com.altatix.client.response.TestScenarioResponse;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.StateFlow;

/**
 * The test-case surface: save, find, run, edit, and delete test cases and scenarios, watch their
 * runs, and export reports.
 */
public interface TestpilotService extends AutoCloseable {

    /**
     * The project's test cases.
     */
    Object listTestCases(String project, Continuation<? super List<TestCaseResponse>> $completion);

    /**
     * One test case, or null if none.
     */
    Object getTestCase(String project, Continuation<? super TestCaseResponse> $completion);

    /**
     * Saves the test case from a wired scenario, optionally under an {@code existingId}.
     */
    Object saveTestCase(String project, TestCaseRequest scenario, String existingId, Continuation<? super TestCaseResponse> $completion);

    /**
     * Calls {@link #saveTestCase} with {@code existingId} defaulted to null when bit 4 of
     * {@code mask} is set.
     */
    static Object saveTestCase$default(TestpilotService testpilotService, String project, TestCaseRequest request, String existingId, Continuation completion, int mask, Object marker) {
        // A non-null marker signals a super call with defaults, which this helper cannot dispatch,
        // so it throws instead of calling the override.
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: save");
        }
        // Only the value 4 in mask matters here. With mask 4 or mask 6 (6 & 4 = 4), any existingId
        // passed in is replaced by null. With mask 0, the caller's existingId is kept.
        if ((mask & 4) != 0) {
            existingId = null;
        }
        // The completion is passed through unchanged, so the result type comes from the
        // saveTestCase implementation.
        return testpilotService.saveTestCase(project, request, existingId, completion);
    }

    /**
     * Deletes a saved test case.
     */
    Object deleteTestCase(String project, Continuation<? super Unit> $completion);

    /**
     * The current state of a run.
     */
    Object getTestRun(String project, Continuation<? super TestRunResponse> $completion);

    /**
     * Runs a test case.
     */
    Object runTestCase(String project, TestCaseRequest request, Continuation<? super TestRunResponse> $completion);

    /**
     * Saves a scenario.
     */
    Object saveScenario(String project, TestScenarioRequest request, Continuation<? super TestScenarioResponse> $completion);

    /**
     * The saved test case that matches, or null when none matches.
     */
    Object findTestCase(String project, Continuation<? super TestCaseResponse> $completion);

    /**
     * The latest run state per run id.
     */
    StateFlow<Map<String, TestRunResponse>> runStates();

    /**
     * Applies an edit to a saved test's plan.
     *
     * @return the updated test cases.
     */
    Object editPlan(String project, TestPlanEditRequest request, Continuation<? super List<TestCaseResponse>> $completion);

    /**
     * One saved test case's detail, or null if none.
     */
    Object getTestCaseDetail(String project, Continuation<? super TestCaseResponse> $completion);

    /**
     * Deletes a saved scenario.
     */
    Object deleteScenario(String project, Continuation<? super Unit> $completion);

    /**
     * Exports a test report and returns its path.
     */
    Object exportReport(String project, String path, Continuation<? super Path> $completion);

    /**
     * All recorded runs for a test case.
     */
    Object listTestRuns(String project, Continuation<? super List<TestRunResponse>> $completion);

    /**
     * Does nothing and declares no checked exception, so callers using this type with
     * try-with-resources need not catch Exception. An implementation holding resources has to
     * override it, because the default releases nothing.
     */
    @Override
    default void close() {}
}
