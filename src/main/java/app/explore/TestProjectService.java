package app.explore;

import com.altatix.client.request.TestProjectRequest;
import com.altatix.client.response.TestProjectResponse;

import java.nio.file.Path;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/** The test-project surface: list, read, save, and delete testing contexts. */
public interface TestProjectService {

    /**
     * The testing contexts under the directory at {@code parent}.
     */
    Object listProjects(Path parent, Continuation<? super List<TestProjectResponse>> $completion);

    /**
     * The testing context named {@code name}, or null if none.
     */
    Object getProject(String name, Continuation<? super TestProjectResponse> $completion);

    /**
     * Adds a testing context under the directory at {@code parent}.
     */
    Object saveProjectFromPath(Path parent, TestProjectRequest request, Continuation<? super TestProjectResponse> $completion);

    /**
     * Creates or replaces the testing context named {@code name}.
     */
    Object saveProject(String name, TestProjectRequest request, Continuation<? super TestProjectResponse> $completion);

    /**
     * Removes a testing context.
     */
    Object deleteProject(String name, Continuation<? super Unit> $completion);
}
