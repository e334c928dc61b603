package app.explore

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestScenarioResponse
import com.altatix.testpilot.ApiAccess
import com.altatix.testpilot.scenario.ApiContract
import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.web.CodeBehind
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class TestPilotService(
  private val caseStore: TestStore,
  private val draftModels: SignInConfig,
  private val driverFactory: ScenarioHub,
  private val documentCache: ConcurrentHashMap<String, Pair<String, String>>,
  private val factReader: FactReader?
  ) : TestpilotService {

  // Runs a stored case, lists its runs and cleans up after it.
  private interface CaseRunner {
    suspend fun runCase(case: TestCaseResponse): TestRunResponse
    suspend fun listRuns(case: TestCaseResponse, driver: String): List<TestRunResponse>
    suspend fun cleanup(case: TestCaseResponse)
  }

  companion object {
    // Returns the cached sign-in pair for the key; on a miss, or when a refresh is forced, asks the client and caches its answer.
    private suspend fun resolveWithCache(
      service: TestPilotService,
      key: String,
      draftApp: String,
      access: ApiAccess,
      refresh: Boolean
      ): Pair<String, String> {
      // A forced refresh drops the cached pair first, so the lookup below always misses and the
      // client is asked again.
      if (refresh) service.documentCache.remove(key)
      service.documentCache[key]?.let { return it }
      val pair = service.draftModels.client.authorize(draftApp, access)
      service.documentCache[key] = pair
      return pair
    }
  }

  // Builds code-behind for the case's screens: up to four excerpts for their pages and, when a reader is set,
  // what it loads for those files and the files of the case's basis.
  private suspend fun buildCodeBehind(request: TestCaseRequest): CodeBehind {
    val source = driverFactory.getStore() ?: return CodeBehind.NONE
    val truth = try {
      // If listing pages fails, no screen matches, so there are no excerpts, but basis files can
      // still be loaded.
      source.listAppPages()
    } catch (_: Throwable) {
      emptyList()
    }
    val pages =
      request.screens.filter { it.startsWith("/") }.mapNotNull { RouteMatcher.findPage(it, truth)
    }
    // One line per file: when several pages share a file, the last page's line is kept.
    val entries = pages.associate { it.file to listOf(it.line) }
    val endpoints = entries.keys.map { file -> ApiEndpoint("", "", file, entries.getValue(file).first(), "") }
    val excerpts = EndpointRanker.buildExcerpts(endpoints, source::apiRef).take(4)
    val facts = factReader ?: return CodeBehind(excerpts, emptyList())
    // The page files form a set, so a basis file that is also a page file is loaded once.
    val files = entries.keys + request.basis.mapNotNull { it.fact?.file }
    val deps = facts.loadAll(files) ?: emptyList()
    return CodeBehind(excerpts, deps)
  }

  override suspend fun exportReport(projectId: String, caseId: String): Path = execute { resolveRunPath(this, projectId, caseId) }

  /**
   * Blocking work runs on the IO pool; cancelling the caller interrupts that thread.
   */
  private suspend fun <T> execute(block: () -> T): T = runInterruptible(Dispatchers.IO) { block() }

  private fun summarizeEndpoints(contract: ApiContract, endpoints: List<ApiEndpoint>): List<String> {
    // Documented rows are kept until they pass 30,000 characters in all; the rest are only named.
    val entries = endpoints.mapNotNull { ep -> contract.of(ep)?.let { "${ep.method.uppercase()} ${ep.path}" to it } }
    var budget = 30_000
    // Stops at the first row that overflows, even if later rows would fit. With docs of 20,000 and
    // 15,000 characters, the first is kept (10,000 left) and the second is only named. The ": "
    // separator is not counted.
    val fitted = entries.takeWhile { (row, doc) ->
      budget -= row.length + doc.length
      budget >= 0
    }
    val omitted = entries.drop(fitted.size)
    return fitted.map { (row, doc) -> "$row: $doc" } + listOfNotNull(omitted
      .takeIf { it.isNotEmpty() }
      ?.let { "(${it.size} more documented, less like the scenario, not shown here: ${it.joinToString(transform = ::firstOfPair)})" })
  }

  private fun describeDraft(draft: TestScenarioResponse): String {
    // Without a run, the first problem is shown, or the engine's reply when there are none.
    val run = draft.run ?: return if (draft.problems.isNotEmpty()) "The draft cannot run yet: ${draft.problems.first()}" else draft.reply
    return "Drafted “${draft.definition?.title}”. ${TestCaseMapper.summarize(run)}"
  }

  // Turns away a request with structural problems before it reaches the engine.
  private fun validateCase(request: TestCaseRequest) {
    val problems = TestCaseMapper.validate(request)
    if (problems.isNotEmpty()) throw TestRunException(422, problems.joinToString(" "))
  }

  private fun requireCase(id: String): TestCaseResponse =
    caseStore.getTestCase(id) ?: throw TestRunException(404, "There is no test case $id.")

  private suspend fun fetchProject(projectId: String): TestProjectResponse = driverFactory.getProjectLoader().invoke(projectId)

  private suspend fun fetchProjectRoot(projectId: String): String = driverFactory.getProjectLoader().invoke(projectId).root
}
