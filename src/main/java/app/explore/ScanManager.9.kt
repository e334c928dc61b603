package app.explore

import com.altatix.automator.scan.ScannedScreen
import com.altatix.client.request.TestWebStep
import com.altatix.client.response.TestScreenAction
import com.altatix.client.response.TestScreenCall
import com.altatix.client.response.TestScreenResponse
import com.altatix.testpilot.plan.PlanBrief
import com.altatix.testpilot.scenario.AppPage
import com.altatix.testpilot.scenario.SourceExcerpt

class ScanManager internal constructor(
    private val sessions: ScanSessionStore,
    private val client: TestStore,
    private val planner: TestSetupService,
    private val caseSource: ScenarioSource? = null,
    private val assistant: ExploreAssistant? = null,
) : TestScanService {

    /**
     * Adds the files attached to a plan: reads each file's contents into a
     * [SourceExcerpt] and adds the facts found in those files to the plan's
     * [FactTable].
     *
     * Never aborts the plan. A file that cannot be read, or that is beyond
     * the attachment cap, is listed in [PlanBrief.unreadable].
     */
    private suspend fun enrichPlan(plan: PlanBrief, files: List<String>): PlanBrief {
        // Path cleanup makes "@a.kt" and "a.kt" one path, so a file named twice is read once.
        val paths = files.map { it.trim().removePrefix("@") }
            .filter { it.isNotEmpty() }
            .distinct()
        if (paths.isEmpty()) return plan

        // Only the first 30 paths are fetched. For example, 32 paths give 30 fetches, and the last
        // 2 are listed as omitted. A fetch that throws becomes a failed result, so one bad file
        // never aborts the plan.
        val contents = paths.take(ATTACHED_FILE_CAP)
            .map { path ->
                path to runCatching { caseSource?.fetchPage(path) }
            }
        val excerpts = contents.mapNotNull { (path, result) ->
            result?.getOrNull()?.let { SourceExcerpt(path, 1, it.lines().size, it) }
        }
        // A fetch that failed or returned null counts as unreadable. Without a caseSource, every
        // file within the cap is unreadable.
        val unreadable = contents
            .filter { (_, result) -> result?.getOrNull() == null }
            .map { (path, _) -> "$path (not readable: not a file of this folder, or over the 400 KB a file may be)" }
        val omitted = paths.drop(ATTACHED_FILE_CAP).map {
            "$it (more than 30 files were attached at once; it is shown when attached with fewer)"
        }

        val facts = assistant?.factsOf(excerpts.map { it.file }).orEmpty()
        return plan.copy(
            facts = FactTable((plan.facts.facts + facts.flatMap { it.facts }).distinct()),
            sources = plan.sources + facts.associate { it.file to it.hash },
            excerpts = excerpts,
            unreadable = unreadable + omitted,
        )
    }

    private fun toScreenResponse(
        index: Int,
        screen: ScannedScreen,
        baseUrl: String,
        pages: List<AppPage>,
    ): TestScreenResponse {
        val actions = screen.actions.map { node ->
            TestScreenAction(
                node.role,
                node.name,
                node.url?.let { LinkResolver.resolve(baseUrl, screen.path, it) },
            )
        }
        val requests = screen.requests.map { TestScreenCall(it.method, it.path, it.status) }
        // Cite the source location of the page that serves this screen.
        val cited = RouteMatcher.findPage(screen.path, pages)
        // Null when no page serves this path.
        val document = cited?.let { page -> "${page.file}:${page.line}" }
        return TestScreenResponse(
            index = index,
            path = screen.path,
            title = screen.title,
            heading = screen.heading,
            actions = actions,
            requests = requests,
            depth = screen.depth,
            status = screen.status,
            document = document,
            reachedBy = screen.reachedBy.map {
                TestWebStep(
                    action = it.action,
                    role = it.role,
                    name = it.name,
                    value = it.value,
                    testId = it.testId,
                )
            },
        )
    }

    companion object {
        /** How many attached files one plan reads. */
        private const val ATTACHED_FILE_CAP = 30
    }
}
