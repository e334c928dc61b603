package app.explore

import com.altatix.client.request.TestProjectRequest
import java.nio.file.Path

/** The routes under /api/testpilot/, one line each (README has the table). */
fun routes(backend: Backend): List<Route> = with(backend) {
    listOf(
        Route("GET", "projects") { projects.listProjects(Path.of(it.parent())) },
        Route("POST", "projects") { projects.saveProjectFromPath(Path.of(it.parent()), it.body(TestProjectRequest::class.java)) },
        Route("GET", "projects/{id}") { projects.getProject(it.path("id")) },
        Route("PUT", "projects/{id}") { projects.saveProject(it.path("id"), it.body(TestProjectRequest::class.java)) },
        Route("DELETE", "projects/{id}") { projects.deleteProject(it.path("id")) },
    )
}

private fun Call.parent(): String = query("parent") ?: throw TestRunException(400, "Name the parent folder: ?parent=PATH.")
