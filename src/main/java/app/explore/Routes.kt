package app.explore

import com.altatix.client.request.TestProjectRequest
import com.altatix.client.request.TestSetupRequest
import java.nio.file.Path

/** The routes under /api/testpilot/, one line each (README has the table). */
fun routes(backend: Backend): List<Route> = with(backend) {
    listOf(
        Route("GET", "projects") { projects.listProjects(Path.of(it.parent())) },
        Route("POST", "projects") { projects.saveProjectFromPath(Path.of(it.parent()), it.body(TestProjectRequest::class.java)) },
        Route("GET", "projects/{id}") { projects.getProject(it.path("id")) },
        Route("PUT", "projects/{id}") { projects.saveProject(it.path("id"), it.body(TestProjectRequest::class.java)) },
        Route("DELETE", "projects/{id}") { projects.deleteProject(it.path("id")) },
        Route("GET", "setup/{project}") { setup.getSetup(it.path("project")) },
        Route("PUT", "setup/{project}") { setup.saveSetup(it.path("project"), it.body(TestSetupRequest::class.java)) },
        Route("GET", "setup/{project}/api-contract") { setup.getApiContract(it.path("project")) },
        Route("GET", "setup/{project}/{target}/status") { setup.getSetupStatus(it.path("project"), it.path("target")) },
        Route("POST", "setup/{project}/{target}/sign-in") { setup.startSetup(it.path("project"), it.path("target")) },
        Route("POST", "setup/{project}/{target}/sign-in/redo") { setup.resetSetup(it.path("project"), it.path("target")) },
        Route("GET", "setup/{project}/{target}/sign-in/check") { setup.getSignInCheck(it.path("project"), it.path("target")) },
        Route("GET", "setup/{project}/{target}/access") { setup.getAccess(it.path("project"), it.path("target")) },
        Route("GET", "setup/{project}/{target}/api-docs") { setup.getApiDocs2(it.path("project"), it.path("target")) },
        Route("GET", "setup/{project}/{target}/api-docs/check") { setup.getApiDocsCheck(it.path("project"), it.path("target")) },
        Route("GET", "setup/{project}/{target}/api-document") { setup.getApiDocument(it.path("project"), it.path("target")) },
    )
}

private fun Call.parent(): String = query("parent") ?: throw TestRunException(400, "Name the parent folder: ?parent=PATH.")
