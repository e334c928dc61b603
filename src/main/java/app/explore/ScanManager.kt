package app.explore

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.response.TestScanResponse
import com.altatix.testpilot.TestAccess
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow

class ScanManager(
    private val client: TestStore,
    /** Resolves the directory of a project's scan. */
    private val pathResolver: ExploreStore,
    private val projects: TestProjectService,
    private val planner: TestSetupService,
    private val accountPoster: AccountPoster = AccountPoster.DEFAULT_POSTER,
    private val caseSource: ScenarioSource? = null,
    private val tracker: WorkTracker = WorkTracker.create(),
    private val aiSettings: ScanProvider = ScanProvider.create(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val depthLimit: Int = 40,
    private val accessCheck: suspend (TestAccess) -> Unit = TestPilotService.Companion::checkAccess,
    private val caseIdsProvider: suspend (String, List<TestCaseRequest>) -> List<String> = { _, _ -> emptyList() },
    private val cancelHandler: suspend (String) -> Unit = { },
    private val setupFactory: () -> UseCaseRecorder = ::defaultConfig,
) : TestScanService {

  /**
   * The supervisor outlives every launch: a failing scan must not cancel
   * its siblings or the scope the caller's operations started from.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /** Live scan per project id. */
  private val scans = MutableStateFlow<Map<String, TestScanResponse>>(emptyMap())

  /** The explore running per project. */
  private val activeJobs = ConcurrentHashMap<String, Job>()

  /** Built from [caseSource] when one is given. */
  private val assistant = caseSource?.let { FactsLoader(it) }

  @Volatile
  private var closed = false

  override suspend fun getScanByName(projectId: String, targetId: String?): TestScanResponse {
    val project = projects.getProject(projectId)
    ensureNoActiveJob(projectId)
    val setup = planner.getSetup(projectId)
    // An explicit target id must exist in the setup, or the call fails with 404; with no id, the
    // first "web" target is used, and there may be none.
    val target = targetId?.let {
      setup.targets.firstOrNull { candidate -> candidate.id == it }
        ?: throw TestRunException(404, "Set up has no target $it.")
    } ?: setup.targets.firstOrNull { t -> t.kind == "web" }
    if (target?.kind == "api") {
      throw TestRunException(
        409,
        "${target.name} is an API: explore it from the API page.",
      )
    }
    // The target's origin wins, then the setup's web address; with neither, there is nothing to
    // explore, so the call fails with 409.
    val origin = target?.origin
      ?: setup.web
      ?: throw TestRunException(409, "Say where the web app answers first, in Set up.")
    val id = UUID.randomUUID().toString()
    val starting = TestScanResponse(
      id = id,
      projectId = projectId,
      target = target?.id,
      origin = origin,
      state = "starting",
      startedAt = clock(),
      message = "Checking $origin",
    )
    // The setup passed on carries the resolved origin, and the target's runner when it has one.
    return publishScan(
      project,
      starting,
      setup.copy(web = origin, runner = target?.runner ?: setup.runner),
    )
  }

  override suspend fun getScan(projectId: String): TestScanResponse {
    val project = projects.getProject(projectId)
    ensureNoActiveJob(projectId)
    // Only a latest scan left "stopped" or "failed" can be resumed; any other state ends in the
    // 409 below.
    val stopped = getLatestScan(projectId)?.takeIf { it.state == "stopped" || it.state == "failed" }
    if (stopped != null) {
      // The resumed run gets a fresh id but keeps the old target and origin.
      val id = UUID.randomUUID().toString()
      val starting = TestScanResponse(
        id = id,
        projectId = projectId,
        target = stopped.target,
        origin = stopped.origin,
        state = "starting",
        startedAt = clock(),
        message = "Resuming the explore of ${stopped.origin}",
      )
      // The stopped scan's explore directory is passed so the new run can continue from it.
      return publishScan(
        project,
        starting,
        planner.getSetup(projectId),
        pathResolver.exploreDir(projectId, stopped.id),
      )
    }
    throw TestRunException(409, "There is no stopped explore to resume: explore the app.")
  }

  companion object {
    /** Matches a UUID-formatted id. */
    private val uuidPattern = Regex("[0-9a-f-]{36}")
  }
}
