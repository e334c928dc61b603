package app.explore

import com.altatix.client.request.TestProjectRequest
import com.altatix.client.response.TestProjectResponse
import java.nio.file.Path

/** The test-project surface: list, read, save, and delete testing contexts. */
interface TestProjectService {

    /**
     * The testing contexts under the directory at {@code parent}.
     */
    suspend fun listProjects(parent: Path): List<TestProjectResponse>

    /**
     * The testing context named {@code name}, or null if none.
     */
    suspend fun getProject(name: String): TestProjectResponse

    /**
     * Adds a testing context under the directory at {@code parent}.
     */
    suspend fun saveProjectFromPath(parent: Path, request: TestProjectRequest): TestProjectResponse

    /**
     * Creates or replaces the testing context named {@code name}.
     */
    suspend fun saveProject(name: String, request: TestProjectRequest): TestProjectResponse

    /**
     * Removes a testing context.
     */
    suspend fun deleteProject(name: String)
}
