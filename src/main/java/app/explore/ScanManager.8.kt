package app.explore

import com.altatix.client.request.TestGenerateRequest
import com.altatix.client.response.TestGenerateResponse
import com.altatix.notification.Work
import java.util.concurrent.CancellationException

/**
 * Drives the Generate panel: turns a person's ask into proposed test cases,
 * using the project's setup and its latest finished scan.
 */
class ScanManager(
    private val projects: TestProjectService,
    private val planner: TestSetupService,
    private val client: TestStore,
    private val caseSource: ScenarioSource,
    private val aiSettings: ScanProvider,
    private val tracker: WorkTracker,
) : TestBackend {

    companion object

    /**
     * Draft a prospective batch of cases, shown in the Generate chat for the
     * person to keep or cut before anything saves.
     *
     * Only screens of the latest finished scan that answered below 400 reach
     * the drafter.
     */
    override suspend fun generateTests(
        projectId: String,
        request: TestGenerateRequest,
    ): TestGenerateResponse {
        val project = projects.getProject(projectId)
        // The model check comes before the message check, so with AI off even an empty ask gets
        // 503, not 400.
        val planEngine = aiSettings.getDraftRunner()
            ?: throw TestRunException(
                503,
                "Generating tests needs a model: turn on AI in Settings.",
            )
        // Only the last message is checked. Earlier turns pass through unchecked.
        val note = request.messages.lastOrNull()
        if (note == null || note.role != "person" || note.text.isBlank()) {
            throw TestRunException(400, "Say what tests you want.")
        }

        val setup = planner.getSetup(projectId)
        // The web address is the base; the API address stands in when there
        // is none.
        val base = setup.web ?: setup.api
            ?: throw TestRunException(
                409, "Say where the app answers first, in Set up.",
            )
        // Only a finished scan counts; without one the planner plans with no
        // screens or links.
        val lastScan = getLatestScan(projectId)?.takeIf { it.state == "done" }
        val screens = lastScan?.screens.orEmpty()
            .filter { it.status < 400 }
        // Titles of the cases the project already has.
        val coded = runInterruptibleIo { loadScreens(projectId) }
            .map { it.definition.title }
        val opens = lastScan?.links.orEmpty()

        // The brief carries the conversation, the existing titles and the
        // group, if one is named.
        val brief = buildPlan(project, base, screens, opens, setup)
            .enrichPlan(request.files)
            .copy(
                messages = request.messages,
                existingTests = coded,
                group = request.group?.ifBlank { null },
            )

        // Work is recorded only after all the checks above pass, so a rejected request leaves
        // nothing in the tracker.
        val handle = tracker.begin(Work("test-generate", "Tests generated", project.root))
        // CancellationException and InterruptedException are caught before Throwable so that a
        // stopped draft is marked cancelled rather than failed. Every path rethrows, so the caller
        // still sees the original exception.
        val answer = try {
            planEngine.draft(brief).also { handle.finish("${it.tests.size} tests proposed") }
        } catch (e: CancellationException) {
            handle.cancel()
            throw e
        } catch (e: InterruptedException) {
            handle.cancel()
            throw e
        } catch (e: Throwable) {
            handle.fail(ErrorMapper.describe(e))
            throw e
        }

        // Each built case sees the brief's sources plus those the model returned.
        val sourced = brief.copy(sources = brief.sources + answer.sources)
        // A focus pinned on the brief overrides the one the model picked.
        val tests = answer.tests.map { test ->
            val focus = brief.focus
            buildRequest(if (focus != null) test.copy(focus = focus) else test, setup, sourced)
        }
            .map { it.copy(useCase = request.useCase?.takeIf(String::isNotBlank)) }
        return TestGenerateResponse(
            reply = answer.reply.ifBlank {
                when (tests.size) {
                    0 -> "No tests came of that. Say which flow, screen or rule to test."
                    else -> "${tests.size} tests proposed."
                }
            },
            tests = tests,
            scanned = screens.size,
        )
    }

}
