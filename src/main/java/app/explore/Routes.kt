/*
 * Builds the HTTP route table of the explorer's API from a Backend, binding each method and path
 * pattern to exactly one call on one of its services: projects, setup, API explores, scans, test
 * cases and runs, use cases, chats and the chat runner. Each handler receives a Call and pulls its
 * inputs from it. Braced segments come through path, query parameters through query, and JSON
 * bodies are decoded into the request class named in that route. The private helpers at the end
 * turn a missing or malformed parameter into a TestRunException with status 400, so the service is
 * never called without its inputs.
 */
package app.explore

import com.altatix.client.request.TestApiExploreRequest
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestChatConfirmRequest
import com.altatix.client.request.TestChatMessageRequest
import com.altatix.client.request.TestChatStartRequest
import com.altatix.client.request.TestChatWatchRequest
import com.altatix.client.request.TestGenerateRequest
import com.altatix.client.request.TestPlanEditRequest
import com.altatix.client.request.TestProjectRequest
import com.altatix.client.request.TestScenarioRequest
import com.altatix.client.request.TestSetupRequest
import com.altatix.client.request.TestUseCaseChatRequest
import com.altatix.client.request.TestUseCaseConfirmRequest
import com.altatix.client.request.TestUseCaseEditRequest
import com.altatix.testpilot.explore.UseCasePlan
import java.nio.file.Path

/** The routes under /api/testpilot/, one line each (README has the table). */
fun routes(backend: Backend): List<Route> = with(backend) {
    // The same pattern appears once per method, each a separate entry. If the matcher takes the
    // first match, the literal GET routes scans/{project}/watch and scans/{project}/all come
    // before scans/{project}/{id}, and POST cases/run and cases/draft before any cases/{id} route,
    // so they stay reachable. POST chats/{project} and GET or DELETE chats/{id} share a shape but
    // differ in method. PUT cases/{id} reads both the id from the path and the project from the
    // query string, while GET and DELETE on an id need only the id.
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
        Route("GET", "setup/{project}/{target}/api-docs") { setup.getApiDocs(it.path("project"), it.path("target")) },
        Route("GET", "setup/{project}/{target}/api-docs/check") { setup.getApiDocsCheck(it.path("project"), it.path("target")) },
        Route("GET", "setup/{project}/{target}/api-document") { setup.getApiDocument(it.path("project"), it.path("target")) },
        Route("POST", "api-explores/{project}") { apiExplores.saveApiExplore(it.path("project"), it.body(TestApiExploreRequest::class.java)) },
        Route("GET", "api-explores/{project}") { apiExplores.getApiExplore(it.path("project"), it.query("target")) },
        Route("DELETE", "api-explores/{project}") { apiExplores.deleteApiExplore(it.path("project")) },
        Route("GET", "api-explores/{project}/watch") { apiExplores.watchApiExplore(it.path("project")) },
        Route("GET", "api-explores/{project}/all") { apiExplores.listApiExplores(it.path("project")) },
        Route("GET", "api-explores/{project}/{id}") { apiExplores.findApiExplore(it.path("project"), it.path("id")) },
        Route("GET", "api-explores/{project}/{id}/calls/{call}") { apiExplores.getApiCallBodies(it.path("project"), it.path("id"), it.path("call")) },
        Route("POST", "scans/{project}") { scans.startScan(it.path("project"), it.query("target")) },
        Route("GET", "scans/{project}") { scans.loadScan(it.path("project")) },
        Route("DELETE", "scans/{project}") { scans.stopScan(it.path("project")) },
        Route("GET", "scans/{project}/watch") { scans.watchScan(it.path("project")) },
        Route("GET", "scans/{project}/all") { scans.listScans(it.path("project")) },
        Route("POST", "scans/{project}/resume") { scans.resumeScan(it.path("project")) },
        Route("POST", "scans/{project}/use-cases") { scans.confirmUseCases(it.path("project"), it.body(TestUseCaseConfirmRequest::class.java)) },
        Route("POST", "scans/{project}/plan") { scans.startPlan(it.path("project")) },
        Route("POST", "scans/{project}/use-case-plan") { scans.applyUseCasePlan(it.path("project"), it.body(UseCasePlan::class.java)) },
        Route("POST", "scans/{project}/generate") { scans.generateTests(it.path("project"), it.body(TestGenerateRequest::class.java)) },
        Route("GET", "scans/{project}/{id}") { scans.findScan(it.path("project"), it.path("id")) },
        Route("GET", "scans/{project}/{id}/screens/{index}") { scans.findScreenImage(it.path("project"), it.path("id"), it.index()) },
        Route("GET", "scans/{project}/{id}/use-cases/{file}") { scans.findUseCaseFile(it.path("project"), it.path("id"), it.path("file")) },
        Route("GET", "cases") { testpilot.listTestCases(it.project()) },
        Route("POST", "cases") { testpilot.saveTestCase(it.project(), it.body(TestCaseRequest::class.java)) },
        Route("POST", "cases/plan-edits") { testpilot.editPlan(it.project(), it.body(TestPlanEditRequest::class.java)) },
        Route("POST", "cases/run") { testpilot.runTestCase(it.project(), it.body(TestCaseRequest::class.java)) },
        Route("POST", "cases/draft") { testpilot.saveScenario(it.project(), it.body(TestScenarioRequest::class.java)) },
        Route("GET", "cases/{id}") { testpilot.getTestCase(it.path("id")) },
        Route("PUT", "cases/{id}") { testpilot.saveTestCase(it.project(), it.body(TestCaseRequest::class.java), it.path("id")) },
        Route("DELETE", "cases/{id}") { testpilot.deleteTestCase(it.path("id")) },
        Route("POST", "cases/{id}/run") { testpilot.runSavedCase(it.path("id")) },
        Route("POST", "cases/{id}/prove") { testpilot.proveTestCase(it.path("id")) },
        Route("POST", "cases/{id}/write") { testpilot.writePlannedTestCase(it.path("id")) },
        Route("GET", "cases/{id}/runs") { testpilot.listTestRuns(it.path("id")) },
        Route("GET", "runs/live") { testpilot.runStates() },
        Route("DELETE", "runs/{case}") { testpilot.cancelTestRun(it.path("case")) },
        Route("GET", "runs/{id}/pictures/{file}") { testpilot.findRunPicture(it.path("id"), it.path("file")) },
        Route("GET", "use-cases/{project}") { useCases.getUseCases(it.path("project")) },
        Route("PUT", "use-cases/{project}") { useCases.editUseCases(it.path("project"), it.body(TestUseCaseEditRequest::class.java)) },
        Route("POST", "use-cases/{project}/chat") { useCases.sendUseCaseChat(it.path("project"), it.body(TestUseCaseChatRequest::class.java)) },
        Route("POST", "use-cases/{project}/scan") { useCases.confirmUseCaseScan(it.path("project"), it.body(TestUseCaseConfirmRequest::class.java)) },
        Route("GET", "use-cases/{project}/scan") { useCases.getUseCaseScan(it.path("project")) },
        Route("POST", "chats/{project}") { chats.startChat(it.path("project"), it.body(TestChatStartRequest::class.java)) },
        Route("GET", "chats/{id}") { chats.getChat(it.path("id")) },
        Route("DELETE", "chats/{id}") { chats.deleteChat(it.path("id")) },
        Route("GET", "chats/{id}/live") { chats.observeChat(it.path("id")) },
        Route("POST", "chats/{id}/messages") { chats.sendMessage(it.path("id"), it.body(TestChatMessageRequest::class.java)) },
        Route("POST", "chats/{id}/confirm") { chats.confirmPlan(it.path("id"), it.body(TestChatConfirmRequest::class.java)) },
        Route("POST", "chats/{id}/run") { chats.runSpec(it.path("id")) },
        Route("POST", "chats/{id}/fix") { chats.fixTest(it.path("id")) },
        Route("PUT", "chats/{id}/watch") { chats.setWatch(it.path("id"), it.body(TestChatWatchRequest::class.java)) },
        Route("POST", "chats/{id}/stop") { chats.stopChat(it.path("id")) },
        Route("GET", "chats/{id}/frames") { chatRunner.framesFor(it.path("id")) },
        Route("GET", "chats/{id}/files/{file}") { chatRunner.findFileByName(it.path("id"), it.path("file")) },
    )
}

/**
 * Used only by the two projects routes. The folder the projects live under comes from ?parent and
 * is turned into a Path by the handler. A missing parameter answers 400 before listProjects or
 * saveProjectFromPath runs; an empty value still passes through.
 */
private fun Call.parent(): String = query("parent") ?: throw TestRunException(400, "Name the parent folder: ?parent=PATH.")

/**
 * Serves the cases routes with no id in the path, plus PUT cases/{id}. Without ?project the
 * request fails with 400 before the testpilot service is reached.
 */
private fun Call.project(): String = query("project") ?: throw TestRunException(400, "Name the project: ?project=ID.")

/**
 * The screen segment must parse as an Int: screens/3 gives 3. Both screens/abc and an overflowing
 * 99999999999 give null from toIntOrNull, and so a 400. Negative numbers such as -1 still parse
 * and reach findScreenImage.
 */
private fun Call.index(): Int = path("index").toIntOrNull() ?: throw TestRunException(400, "A screen is named by its number.")
