package app.explore

import com.altatix.client.request.TestProjectRequest
import com.altatix.client.response.TestProjectResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Test projects recorded per open folder. A project sits at a subfolder of
 * the folder it was recorded for and keeps its own files in [folders].
 */
internal class FolderProjectRepository(
    private val storage: TestStore,
    private val folders: ExploreStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val onChanged: suspend (String) -> Unit = {},
) : TestProjectService {
    /** All recorded projects for the folder. */
    override suspend fun listProjects(path: Path): List<TestProjectResponse> {
        val folder = resolveFolder(path)
        return runOnIo { loadProjects(folder) }
    }

    /** One recorded project by id. */
    override suspend fun getProject(id: String): TestProjectResponse =
        runOnIo { loadProject(id) } ?: throw TestRunException(404, "There is no project $id.")

    /**
     * Record a new project for the folder. The request's path is where it
     * sits inside the opened folder ("" for its root, a subfolder otherwise).
     * A name already taken in the folder is refused.
     */
    override suspend fun saveProjectFromPath(path: Path, request: TestProjectRequest): TestProjectResponse {
        val folder = resolveFolder(path)
        val name = cleanName(request)
        val subfolder = resolveSubfolder(Path.of(folder), request.path)
        return runOnIo { upsertProject(folder, name, subfolder) }
    }

    /** Rename a project and update where in the folder it sits. */
    override suspend fun saveProject(id: String, request: TestProjectRequest): TestProjectResponse {
        val project = getProject(id)
        val name = cleanName(request)
        // The subfolder is checked against the root stored with the project, not the caller's
        // path.
        val subfolder = resolveSubfolder(Path.of(project.root), request.path)
        return runOnIo { renameProject(project, name, subfolder, id) }
    }

    /** Forget a project and drop its project-local files with it. */
    override suspend fun deleteProject(id: String) {
        getProject(id) // 404 if it does not exist
        // Listeners run only after the 404 check and before anything is removed.
        onChanged(id)
        // The blocking work runs on the IO dispatcher.
        runOnIo {
            storage.deleteProject(id)
            folders.projectDir(id).toFile().deleteRecursively()
        }
    }

    private fun cleanName(request: TestProjectRequest): String =
        request.name.trim().ifEmpty {
            throw TestRunException(400, "Name the project: the app it tests.")
        }

    /**
     * Resolve where the project sits inside the opened folder. A path names a
     * subfolder of [folder], so it is relative, forward-slashed, and free of
     * dot segments: it must stay under the folder, not climb out and land on
     * another directory. An empty path parks it at the folder's root.
     */
    private suspend fun resolveSubfolder(folder: Path, requested: String): String {
        var path = requested.trim().replace('\\', '/')
        // Empty and "." segments are dropped, so "./apps//web/" becomes "apps/web".
        val segments = path.split('/').filter { it.isNotEmpty() && it != "." }
        // Any ".." segment is refused, even "a/../a" that would land back inside the folder.
        // A root or a drive (/srv, C:/srv, C:srv) would land outside the folder.
        if (".." in segments || Path.of(path).root != null) {
            throw TestRunException(400, "The project's folder is a path inside the open folder, such as apps/web.")
        }
        path = segments.joinToString("/")
        if (path.isNotEmpty() && !runOnIo { hasSubfolder(folder, path) }) {
            throw TestRunException(400, "There is no folder $path in ${folder.fileName}.")
        }
        return path
    }

    private suspend fun resolveFolder(path: Path): String = runOnIo { requireFolder(path) }

    /** Run blocking filesystem I/O on the IO dispatcher. */
    private suspend fun <T> runOnIo(block: () -> T): T =
        runInterruptible(Dispatchers.IO, block)

    /** The projects recorded for the folder root. */
    private fun loadProjects(root: String): List<TestProjectResponse> =
        storage.listProjects(root)

    private fun loadProject(id: String): TestProjectResponse? = storage.getProject(id)

    /**
     * Record a fresh project for the folder, created after every project
     * already there; a name already taken in the folder is refused.
     */
    private fun upsertProject(root: String, name: String, folder: String): TestProjectResponse {
        val projects = storage.listProjects(root)
        // Names clash regardless of case: "Web" and "web" cannot both exist in one folder.
        if (projects.any { it.name.equals(name, ignoreCase = true) }) {
            throw TestRunException(409, "This folder has a project named $name already.")
        }
        // New projects sort after every existing one: with the clock at 1000 and the latest
        // createdAt at 1000, this gives 1001. MIN_VALUE + 1 cannot overflow, so an empty folder
        // just takes the clock.
        val createdAt = maxOf(clock(), (projects.maxOfOrNull { it.createdAt } ?: Long.MIN_VALUE) + 1)
        val project = TestProjectResponse(UUID.randomUUID().toString(), root, name, folder, createdAt, createdAt)
        storage.saveProject(project)
        return project
    }

    private fun renameProject(
        project: TestProjectResponse,
        name: String,
        folder: String,
        id: String,
    ): TestProjectResponse {
        val projects = storage.listProjects(project.root)
        // The project's own id is skipped, so keeping its name or changing only its case is
        // accepted.
        if (projects.any { it.id != id && it.name.equals(name, ignoreCase = true) }) {
            throw TestRunException(409, "This folder has a project named $name already.")
        }
        // createdAt is kept. Only the name, path and updatedAt change.
        val renamed = project.copy(name = name, path = folder, updatedAt = clock())
        storage.saveProject(renamed)
        return renamed
    }

    private fun hasSubfolder(folder: Path, path: String): Boolean =
        Files.isDirectory(folder.resolve(path))

    private fun requireFolder(path: Path): String {
        val real =
            try {
                // The real path follows links, so one folder reached by different paths keeps one
                // list of projects. Any failure here is reported as a missing folder.
                path.toRealPath()
            } catch (e: Exception) {
                throw TestRunException(400, "The folder $path does not exist.")
            }
        if (!Files.isDirectory(real)) throw TestRunException(400, "$path is not a folder.")
        return real.toString()
    }
}
