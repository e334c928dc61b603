package app.explore

import com.altatix.client.request.TestApiExploreRequest
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestPlanEditRequest
import com.altatix.client.request.TestProjectRequest
import com.altatix.client.request.TestScenarioRequest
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
        Route("POST", "api-explores/{project}") { apiExplores.saveApiExplore(it.path("project"), it.body(TestApiExploreRequest::class.java)) },
        Route("GET", "api-explores/{project}") { apiExplores.getApiExplore(it.path("project"), it.query("target")) },
        Route("DELETE", "api-explores/{project}") { apiExplores.deleteApiExplore(it.path("project")) },
        Route("GET", "api-explores/{project}/watch") { apiExplores.watchApiExplore(it.path("project")) },
        Route("GET", "api-explores/{project}/all") { apiExplores.listApiExplores(it.path("project")) },
        Route("GET", "api-explores/{project}/{id}") { apiExplores.findApiExplore(it.path("project"), it.path("id")) },
        Route("GET", "api-explores/{project}/{id}/calls/{call}") { apiExplores.getApiCallBodies(it.path("project"), it.path("id"), it.path("call")) },
        Route("GET", "cases") { testpilot.listTestCases(it.project()) },
        Route("POST", "cases") { testpilot.saveTestCase(it.project(), it.body(TestCaseRequest::class.java)) },
        Route("POST", "cases/plan-edits") { testpilot.editPlan(it.project(), it.body(TestPlanEditRequest::class.java)) },
        Route("POST", "cases/run") { testpilot.runTestCase(it.project(), it.body(TestCaseRequest::class.java)) },
        Route("POST", "cases/draft") { testpilot.saveScenario(it.project(), it.body(TestScenarioRequest::class.java)) },
        Route("GET", "cases/{id}") { testpilot.getTestCase(it.path("id")) },
        Route("PUT", "cases/{id}") { testpilot.saveTestCase(it.project(), it.body(TestCaseRequest::class.java), it.path("id")) },
        Route("DELETE", "cases/{id}") { testpilot.deleteTestCase(it.path("id")) },
        Route("POST", "cases/{id}/run") { testpilot.getTestRun(it.path("id")) },
        Route("POST", "cases/{id}/prove") { testpilot.getTestCaseDetail(it.path("id")) },
        Route("POST", "cases/{id}/write") { testpilot.findTestCase(it.path("id")) },
        Route("GET", "cases/{id}/runs") { testpilot.listTestRuns(it.path("id")) },
        Route("GET", "runs/live") { testpilot.runStates() },
        Route("DELETE", "runs/{case}") { testpilot.deleteScenario(it.path("case")) },
        Route("GET", "runs/{id}/pictures/{file}") { testpilot.exportReport(it.path("id"), it.path("file")) },
    )
}

private fun Call.parent(): String = query("parent") ?: throw TestRunException(400, "Name the parent folder: ?parent=PATH.")

private fun Call.project(): String = query("project") ?: throw TestRunException(400, "Name the project: ?project=ID.")
