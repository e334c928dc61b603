package app.explore;

import com.altatix.client.response.TestApiExploreResponse;
import com.altatix.client.response.TestCaseResponse;
import com.altatix.client.response.TestProjectResponse;
import com.altatix.client.response.TestRunResponse;
import com.altatix.client.response.TestScanResponse;
import com.altatix.client.response.TestSetupResponse;
import com.altatix.testpilot.usecase.UseCaseRow;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Testpilot's local storage — projects, setup, settings, scans, api explores, use cases, test cases,
 * and runs.
 */
public interface TestStore extends AutoCloseable {
    /** The stored testing contexts. */
    public List<TestProjectResponse> listProjects(String name);
    /** The testing context named {@code name}, or null if none was saved under that name. */
    public TestProjectResponse getProject(String name);
    /** Saves a testing context. */
    public void saveProject(TestProjectResponse project);
    /** Removes a testing context by name. */
    public void deleteProject(String name);

    /** The project's setup. */
    public TestSetupResponse getSetup(String name);
    /** Saves a project setup. */
    public void saveSetup(TestSetupResponse response);
    /** The saved setting assignments for a context. */
    public Map<String, String> getSecrets(String contextId);
    /** Saves setting assignments for {@code contextId}. */
    public void saveSecrets(String contextId, Map<String, String> settings);

    /** All saved scans for a context. */
    public List<TestScanResponse> listScans(String name);
    /** The saved scan with this id, or null if none was saved. */
    public TestScanResponse getScan(String id);
    /**
     * Persists a scan snapshot, keeping {@code keep} of them, and returns a list of run ids.
     */
    public List<String> storeScan(TestScanResponse response, int keep, Set<String> runIds);

    /** All saved api explores for a context. */
    public List<TestApiExploreResponse> listApiExplores(String name);

    /** {@link #listApiExplores}, as the API explores call it. */
    default List<TestApiExploreResponse> all(String name) {
        return listApiExplores(name);
    }
    /** The saved api explore with this id, or null if none was saved. */
    public TestApiExploreResponse getApiExplore(String id);
    /**
     * Persists an api explore snapshot, keeping {@code keep} of them, and returns a list of run ids.
     */
    public List<String> storeApiExplore(TestApiExploreResponse response, int keep, Set<String> runIds);

    /** The saved use cases of a context. */
    public List<UseCaseRow> listUseCaseRows(String name);
    /** Persists the given use cases. */
    public void saveUseCaseRows(List<UseCaseRow> useCases);

    /** The saved test cases. */
    public List<TestCaseResponse> listTestCases(String name);
    /** A saved test case, or null if none was saved. */
    public TestCaseResponse getTestCase(String key);
    /** Persists a test case. */
    public void saveTestCase(TestCaseResponse response);
    /** Removes a saved test case. */
    public void deleteTestCase(String key);

    /** Recorded runs for a test case. */
    public List<TestRunResponse> listTestRuns(String key, int limit);
    /**
     * Persists a run snapshot, keeping at most {@code maxRuns} runs.
     */
    public void saveTestRun(TestRunResponse run, int maxRuns);

    /**
     * The default does nothing and declares no checked exception, so a TestStore can be used in
     * try-with-resources without catching Exception. A store that holds a connection or open files
     * has to override it to release them, because nothing else here frees them.
     */
    @Override
    public default void close() {}
}
