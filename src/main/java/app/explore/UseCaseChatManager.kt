package app.explore

import com.altatix.client.request.TestUseCaseChatRequest
import com.altatix.client.request.TestUseCaseConfirmRequest
import com.altatix.client.request.TestUseCaseEditRequest
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestUseCaseChatResponse
import com.altatix.client.response.TestUseCaseEdit
import com.altatix.client.response.TestUseCasesResponse
import com.altatix.testpilot.agent.drafter.UseCaseDraftRequest
import com.altatix.testpilot.agent.drafter.UseCaseDrafts
import com.altatix.testpilot.knowledge.AppKnowledge
import com.altatix.testpilot.knowledge.UseCaseRecord
import com.altatix.testpilot.usecase.UseCaseRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The use-case chat over the book's rows in the store: lists and edits them, drafts new ones from
 * the person's words with the similar rows beside them ([drafter]), and confirms use cases into a
 * scan through [scans].
 */
class UseCaseChatManager(
    private val store: TestStore,
    private val projects: TestProjectService,
    private val drafter: AsyncTransformer<UseCaseDraftRequest, UseCaseDrafts>,
    private val scans: TestScanService,
    /** The project's code, for the page routes a drafted start must be one of. */
    private val source: (TestProjectResponse) -> ScenarioSource = { FolderSource { it.root }.scoped(it.path) },
    private val clock: () -> Long = { System.currentTimeMillis() },
) : UseCaseChatService {

    /** The project's use cases, without the deleted ones. */
    override suspend fun getUseCases(name: String): TestUseCasesResponse {
        projects.getProject(name)
        return TestUseCasesResponse(rows(name).filterNot { it.deleted })
    }

    /**
     * Finds the row by its key or a former one (404 if none) and sets each part the request
     * gives; an [TestUseCaseEdit] field left null keeps the earlier edit.
     */
    override suspend fun editUseCases(name: String, request: TestUseCaseEditRequest): TestUseCasesResponse {
        projects.getProject(name)
        val row = rows(name).firstOrNull { request.key in it.keys }
            ?: throw TestRunException(404, "There is no use case ${request.key}.")
        val edit = request.edit?.let { change ->
            TestUseCaseEdit(
                persona = change.persona ?: row.edit?.persona,
                start = change.start ?: row.edit?.start,
                asked = change.asked ?: row.edit?.asked,
            )
        } ?: row.edit
        val edited = row.copy(
            named = request.named ?: row.named,
            edit = edit,
            approved = request.approved ?: row.approved,
            deleted = request.deleted ?: row.deleted,
            pinned = request.pinned ?: row.pinned,
            updatedAt = clock(),
        )
        runInterruptible(Dispatchers.IO) { store.saveUseCaseRows(listOf(edited)) }
        return getUseCases(name)
    }

    /** One turn: the drafter reads the words with the book's use cases and the code's page routes. */
    override suspend fun sendUseCaseChat(name: String, request: TestUseCaseChatRequest): TestUseCaseChatResponse {
        val project = projects.getProject(name)
        val known = rows(name).filterNot { it.deleted }.map { row ->
            UseCaseRecord(
                id = row.key,
                title = row.named ?: row.title,
                persona = row.edit?.persona ?: row.persona,
                foundBy = row.foundBy,
                verdict = row.shown?.verdict,
                state = row.shown?.state ?: "not-tried",
                start = row.edit?.start ?: row.start,
                expected = row.edit?.asked ?: row.expected,
                key = row.key,
            )
        }
        val knowledge = AppKnowledge(scanId = "", root = project.root, origin = "", madeAt = clock(), useCases = known)
        val pages = runCatching { source(project).listAppPages() }.getOrDefault(emptyList())
        val drafts = drafter.transform(UseCaseDraftRequest(request.text, knowledge, pages, request.conversation))
        return TestUseCaseChatResponse(drafts.reply, drafts.drafts)
    }

    override suspend fun confirmUseCaseScan(name: String, request: TestUseCaseConfirmRequest): TestScanResponse =
        scans.confirmUseCases(name, request)

    /** The project's latest scan, null when it has none. */
    override suspend fun getUseCaseScan(name: String): TestScanResponse? = scans.loadScan(name)

    private suspend fun rows(name: String): List<UseCaseRow> = runInterruptible(Dispatchers.IO) { store.listUseCaseRows(name) }
}
