/*
 * Runs test-agent conversations, held in memory by id. Each public call checks its input and the
 * conversation's state, updates a TestChatSession, and launches any agent work as a coroutine on
 * the given scope, so the call returns the current snapshot at once. A conversation moves through
 * the phases "understand", "planned", "confirmed" and "ran". The agent proposes a plan and drafts
 * its spec, the developer confirms the plan (possibly edited), and then the spec is written, run
 * and reported. A session's job field holds its running work: requireIdle refuses new turns while
 * that job is active, and confirmPlan defers its follow-up into pendingAction instead. Agent steps
 * stream into the transcript through recordStep, and AgentToolkit gives each turn the file tools
 * plus the test tools.
 */
package app.explore

import com.altatix.ai.FolderRead
import com.altatix.ai.ModelChoice
import com.altatix.ai.session.FileTools
import com.altatix.ai.session.SessionBudget
import com.altatix.ai.session.SessionEnd
import com.altatix.ai.session.SessionStep
import com.altatix.client.request.MediaAttachment
import com.altatix.client.request.TestChatConfirmRequest
import com.altatix.client.request.TestChatMessageRequest
import com.altatix.client.request.TestChatStartRequest
import com.altatix.client.request.TestChatWatchRequest
import com.altatix.client.response.TestChatEntry
import com.altatix.client.response.TestChatPlan
import com.altatix.client.response.TestChatPlanStep
import com.altatix.client.response.TestChatResponse
import com.altatix.client.response.TestChatRun
import com.altatix.client.response.TestChatSpecStep
import com.altatix.client.response.TestProjectResponse
import com.altatix.testpilot.TestAccess
import dev.langchain4j.data.message.Content
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import tools.jackson.databind.JsonNode
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

/**
 * The test agent's conversations: the developer says what to test, the agent
 * proposes a plan, writes it as a Playwright spec and runs it against the
 * project's web app.
 */

class TestChatService(
    private val aiProvider: AgentContext,
    private val folder: FileReader,
    private val listSpecs: suspend () -> List<String>,
    private val loadProject: suspend (projectId: String) -> TestProjectResponse,
    private val resolveOrigin: suspend (projectId: String) -> String?,
    internal val openSession: suspend (projectId: String, origin: String) -> TestAccess,
    private val runner: ChatRunWatcher,
    internal val store: ExploreChatService,
    internal val progressTracker: WorkTracker,
    private val scope: CoroutineScope,
    internal val readAttachments: suspend (List<MediaAttachment>) -> List<Content> = ToContentsStage()::toContents,
    internal val clockMillis: () -> Long = CurrentTimeSource::currentTime,
    private val budget: SessionBudget = SessionBudget(24, 30, 600_000L, 240_000L, 12),
) {
    /**
     * Live conversations by id, kept only in memory. Every public method looks its conversation up
     * here through requireConversation, and deleteChat is the only place that removes one.
     */
    private val conversations = ConcurrentHashMap<String, TestChatSession>()

    /** The transcript index of each running tool call, by conversation and tool. */
    private val pendingToolEntries = ConcurrentHashMap<String, Int>()

    suspend fun startChat(projectId: String, request: TestChatStartRequest): TestChatResponse {
        // The project loads before any input check, so an unknown project fails first, whatever
        // the text says.
        val project = loadProject(projectId)
        if (request.text.isBlank()) {
            throw TestRunException(400, "Say what the test should check.")
        }
        // MediaAttachment.problem returns a message for attachments it rejects, and null when they
        // pass.
        MediaAttachment.problem(request.attachments)?.let {
            throw TestRunException(400, it)
        }
        // A blank origin in the request counts as none, so the project's own origin is used. Only
        // when neither exists does the call fail with 409.
        val origin = request.origin?.takeIf { it.isNotBlank() }
            ?: resolveOrigin(projectId)
            ?: throw TestRunException(
                409,
                "Set up the project's web app first: where it answers, so the agent can test it."
            )
        // Parsing is only a validation step; its result is dropped. Its error message is passed
        // through as a 422.
        try {
            OriginParser.parse(origin)
        } catch (e: Throwable) {
            throw TestRunException(422, e.message.orEmpty())
        }
        // Checked after every input check but before the session is created, so a refusal leaves
        // no conversation behind.
        requireAi()
        val id = UUID.randomUUID().toString()
        // A new conversation starts in phase "understand", not running, with an empty transcript,
        // two fixes left and no title. The session also keeps the project root for file paths.
        val session = TestChatSession(
            TestChatResponse(
                id,
                projectId,
                origin.trimEnd('/'),
                "understand",
                false,
                emptyList(),
                fixesLeft = 2,
                title = null,
            ),
            project.root,
        )
        // Registered before the first turn launches, so observeChat and stopChat can find the
        // conversation while that turn runs.
        conversations[id] = session
        // This new session has no job yet, so the requireIdle check inside addUserTurn passes.
        addUserTurn(
            session,
            request.text,
            request.attachments,
            request.files,
            model = ModelChoice(request.model, request.thinking),
            project = project,
        )
        // The turn runs on the scope, so this snapshot usually shows running = true rather than
        // the agent's answer.
        return session.state.value
    }

    suspend fun sendMessage(id: String, request: TestChatMessageRequest): TestChatResponse {
        val session = requireConversation(id)
        if (request.text.isBlank()) {
            throw TestRunException(400, "Say something.")
        }
        requireAi()
        // The limit applies to the whole conversation: attachments already sent plus the new ones.
        // For example, earlier images plus this message's images are counted together.
        MediaAttachment.problem(session.attachments + request.attachments)?.let {
            throw TestRunException(400, "$it (counted over the whole conversation).")
        }
        // The project is reloaded on each message so the turn sees its current state. It is found
        // by the id stored in the conversation.
        val project = loadProject(session.state.value.project)
        // If a turn is still active, addUserTurn refuses with 409 before it changes the session.
        addUserTurn(
            session,
            request.text,
            request.attachments,
            request.files,
            model = ModelChoice(request.model, request.thinking),
            project = project,
        )
        return session.state.value
    }

    /**
     * Confirms the plan the agent proposed, as the developer may have edited
     * it. What follows waits for the agent's current turn to end.
     */
    suspend fun confirmPlan(id: String, request: TestChatConfirmRequest): TestChatResponse {
        // This is the plan as the developer sent it, possibly edited; the proposed one is read
        // from the session as before.
        val plan = request.plan
        val session = requireConversation(id)
        val confirmed = session.state.value
        val before = confirmed.plan
        // Confirming only works straight after a proposal. In any other phase, or with no plan
        // shown, the request is refused.
        if (confirmed.phase != "planned" || before == null) {
            throw TestRunException(409, "There is no plan waiting to be confirmed.")
        }
        // An empty plan, or any step with a blank title, is refused as a whole; untitled steps are
        // not quietly dropped.
        if (plan.steps.isEmpty() || plan.steps.any { it.title.isBlank() }) {
            throw TestRunException(400, "Every step needs a title.")
        }
        // The chosen model applies to the turns that follow confirmation.
        session.model = ModelChoice(request.model, request.thinking)
        val confirmedPlan = plan.copy(confirmed = true)
        // Only the steps and the title are compared, so the confirmed flag set just above does not
        // count as an edit by itself.
        val edited = confirmedPlan.steps != before.steps || confirmedPlan.title != before.title
        // Resetting fixesUsed here gives the confirmed plan a fresh allowance of two fixes, which
        // matches fixesLeft in the response.
        session.isLive = true
        session.fixesUsed = 0
        session.updateResponse {
            it.copy(phase = "confirmed", plan = confirmedPlan, fixesLeft = 2, title = confirmedPlan.title)
        }
        // Like the other appendEntry calls, this one passes index 0; the session's appendEntry
        // returns the index the entry is actually stored at.
        session.appendEntry(TestChatEntry(0, "plan", plan = confirmedPlan, timestamp = clockMillis()))
        val project = loadProject(confirmed.project)
        val announce = { announcePlanConfirmed(session, project, before, edited) }
        val turn = session.job
        // Launching now while a turn is active would overwrite session.job with the old turn still
        // running. The follow-up is parked in pendingAction instead; otherwise it starts at once.
        if (turn?.isActive == true) session.pendingAction = announce else announce()
        return session.state.value
    }

    /**
     * A draft spec the agent wrote for the unedited plan is kept and run at
     * once. Otherwise the agent is told what changed and to write the spec.
     */
    private fun announcePlanConfirmed(
        session: TestChatSession,
        project: TestProjectResponse,
        before: TestChatPlan,
        edited: Boolean,
    ) {
        // A draft only counts if it was written for exactly the plan that was proposed. A draft
        // for an older proposal is ignored.
        val draft = session.draftSpec?.takeIf { session.draftPlan == before }
        // Unedited plan with a matching draft: the draft becomes the spec and runs straight away,
        // with no agent turn first. reportAfter = true has the loop report the outcome afterwards.
        if (!edited && draft != null) {
            recordSpec(session, draft)
            launchAgentLoop(session, project, reportAfter = true)
        } else {
            // Every other case starts an agent turn. The note picks one of three instructions:
            // change the draft to the edited plan, write the spec for the edited plan, or write
            // the spec for the unchanged plan that has no draft.
            launchTurnWithNote(
                session,
                project,
                when {
                    draft != null ->
                        "The developer edited the plan and confirmed it (the confirmed plan is above). " +
                            "Your draft spec for the plan before their edits is in the live state: change it to the confirmed plan with write_spec, then run it with run_spec."
                    edited -> "The developer edited the plan and confirmed it (the confirmed plan is above). " +
                        "Write the spec with write_spec, then run it with run_spec."
                    else -> "The developer confirmed the plan. " +
                        "Write the spec with write_spec, then run it with run_spec."
                },
            )
        }
    }

    /** Runs the current spec again, without re-opening the agent's turn. */
    suspend fun runSpec(id: String): TestChatResponse {
        val session = requireConversation(id)
        // A rerun cannot overlap the agent's turn or a run already going, since both use
        // session.job.
        requireIdle(session)
        if (session.state.value.spec == null) {
            throw TestRunException(409, "There is no test to run yet.")
        }
        val project = loadProject(session.state.value.project)
        // reportAfter = false: the spec runs again without the agent writing a report afterwards.
        launchAgentLoop(session, project, reportAfter = false)
        return session.state.value
    }

    /** Asks the agent to fix the test after a failed run. */
    suspend fun fixTest(id: String): TestChatResponse {
        val session = requireConversation(id)
        requireIdle(session)
        // Only exactly false qualifies. Null means no run has finished, and true means the last
        // run passed.
        if (session.confirmed != false) {
            throw TestRunException(409, "There is no failed run to fix.")
        }
        // Asking for a fix restores the two-fix allowance, in the session and in the response
        // alike.
        session.fixesUsed = 0
        session.updateResponse { it.copy(fixesLeft = 2) }
        // The request is shown in the transcript as if the developer had typed it.
        session.appendEntry(
            TestChatEntry(0, "person", "Fix the test from its last run.", timestamp = clockMillis())
        )
        val project = loadProject(session.state.value.project)
        launchTurnWithNote(
            session,
            project,
            "The developer asks you to fix the test from its last run (the failure is in the live state). " +
                "If the test is wrong, fix it with write_spec and run it with run_spec; if the app is wrong, report bug."
        )
        return session.state.value
    }

    /** Keeps a spec with its steps and shows it in the transcript. */
    internal fun recordSpec(session: TestChatSession, spec: String) {
        // SpecLinter.stepTitles gives each test.step's index, title and line range, which the
        // response shows next to the spec.
        val steps = SpecLinter.stepTitles(spec)
        // The spec and its steps are replaced together, so the response never pairs one spec with
        // another spec's steps.
        session.updateResponse {
            it.copy(
                spec = spec,
                specSteps = steps.map { step -> TestChatSpecStep(step.index, step.title, step.startLine, step.endLine) },
            )
        }
        session.appendEntry(TestChatEntry(0, "spec", spec = spec, timestamp = clockMillis()))
    }

    private fun launchAgentLoop(
        session: TestChatSession,
        project: TestProjectResponse,
        reportAfter: Boolean,
    ) {
        // running is set before the coroutine starts, so the snapshot returned to the caller
        // already shows it.
        session.updateResponse { it.copy(running = true) }
        // The job is stored so stopChat, deleteChat and requireIdle can reach this work.
        session.job = scope.launch { RunScopeStage(this@TestChatService, project, session, reportAfter).runScope() }
    }

    /** Runs the current spec, its progress shown in one transcript entry. */
    internal suspend fun executeRun(session: TestChatSession, project: TestProjectResponse): TestChatRun {
        val state = session.state.value
        // A ToolException carries the message back to the agent, telling it to write the spec
        // first.
        val spec = state.spec ?: throw ToolException("There is no spec yet: write it with write_spec.")
        // Each run gets its own transcript entry, created as "running" and updated in place
        // through its index.
        var run = TestChatRun("running")
        // appendEntry returns the entry's real index, which the collector and both catch blocks
        // use to update the entry.
        val index = session.appendEntry(TestChatEntry(0, "run", run = run, timestamp = clockMillis()))
        // latest starts as the running run and is read after collection, and in both catch blocks,
        // as the newest state of the run.
        val latest = Ref.ObjectRef<TestChatRun>().apply { element = run }
        try {
            // A session is opened for each run from the project id and the stored origin. The
            // watch settings choose the browser and the pace.
            runner.watchChat(
                state.id,
                spec,
                state.origin,
                openSession(project.id, state.origin),
                state.watch,
            ).collect(RunCollector(latest, session, index))
        } catch (e: CancellationException) {
            // A stopped run is recorded as ended.
            session.updateEntry(index) { it.copy(run = latest.element.copy(status = "could-not-run", error = "The run was stopped.")) }
            // Cancellation is rethrown so the coroutine still ends as cancelled. This catch must
            // stay before the general one, because CancellationException is itself an Exception.
            throw e
        } catch (e: Exception) {
            // So is a run whose session or watcher failed.
            session.updateEntry(index) { it.copy(run = latest.element.copy(status = "could-not-run", error = e.message ?: e::class.simpleName)) }
            // Rethrown after recording, so the caller still sees the failure. Neither catch path
            // reaches the phase and verdict updates below.
            throw e
        }
        run = latest.element
        // A stream that ends while its last state is still "running" is closed off as
        // could-not-run, so the transcript never shows a run stuck as running.
        if (run.status == "running") {
            val ended = run.copy(status = "could-not-run", error = "The run ended without saying how.")
            session.updateEntry(index) { it.copy(run = ended) }
            run = ended
        }
        // The spec that ran is kept as the draft, so a later confirmation can reuse it if its plan
        // matches.
        session.draftSpec = spec
        // Only "passed" counts as confirmed. Every other ending, including could-not-run, sets
        // false, and that is what makes fixTest available.
        session.confirmed = run.status == "passed"
        session.isLive = false
        // fixesLeft is derived from fixesUsed: with one fix used it becomes 1, with none it stays
        // 2.
        session.updateResponse { it.copy(phase = "ran", fixesLeft = 2 - session.fixesUsed) }
        return run
    }

    /** Sets the browser and the pace the runs are watched with. */
    fun setWatch(id: String, request: TestChatWatchRequest): TestChatResponse {
        val session = requireConversation(id)
        // Both fields are optional: a null keeps the current value, and a value outside its set is
        // refused with 400 before anything changes.
        request.browser?.let {
            if (it !in setOf("app", "chrome")) {
                throw TestRunException(400, "The browser is app or chrome.")
            }
        }
        request.pace?.let {
            if (it !in setOf("fast", "watch", "slow")) {
                throw TestRunException(400, "The pace is fast, watch or slow.")
            }
        }
        // The watch settings are read by the next executeRun; a run already going keeps the
        // settings it started with.
        session.updateResponse {
            it.copy(watch = it.watch.copy(request.browser ?: it.watch.browser, request.pace ?: it.watch.pace))
        }
        return session.state.value
    }

    /** Stops the agent's current work. */
    fun stopChat(id: String) {
        // Cancelling only stops the work. The conversation stays, and a run in progress records
        // itself as stopped in executeRun.
        requireConversation(id).job?.cancel()
    }

    fun getChat(id: String): TestChatResponse = requireConversation(id).state.value

    /**
     * The session's state is returned as a flow, so observers get each updated snapshot.
     */
    fun observeChat(id: String): Flow<TestChatResponse> = requireConversation(id).state

    /** Drops the conversation and stops its work. */
    suspend fun deleteChat(id: String) {
        // A missing id is not an error here; closeChat on the store is called either way.
        conversations.remove(id)?.job?.cancel()
        store.closeChat(id)
    }

    /**
     * Fails with 404 so the client knows to start a new conversation.
     */
    private fun requireConversation(id: String): TestChatSession =
        conversations[id]
            ?: throw TestRunException(404, "There is no test conversation $id; start a new one.")

    /** Refuses the agent's work while AI is off, before anything is kept or started. */
    private fun requireAi() {
        // Unlike the 503 in runAgentSession, this is a user-facing error with the code "AI_OFF",
        // raised while handling the request.
        if (!aiProvider.settings().available) throw UserFacingError("AI_OFF", "Turn on AI in Settings to use the test agent.")
    }

    private fun requireIdle(session: TestChatSession) {
        // A finished or cancelled job does not block, so a stopped turn can be followed straight
        // away.
        if (session.job?.isActive == true) {
            throw TestRunException(
                409,
                "The agent is still working: wait for it, or stop it."
            )
        }
    }

    /** Adds the developer's message to the transcript and starts an agent turn on it. */
    private fun addUserTurn(
        session: TestChatSession,
        text: String,
        attachments: List<MediaAttachment>,
        files: List<String>,
        model: ModelChoice,
        project: TestProjectResponse,
    ) {
        // Checked first, so a refused message changes neither the attachments nor the model.
        requireIdle(session)
        // Attachments accumulate, which is what sendMessage counts its limit over.
        session.attachments += attachments
        session.model = model
        // Text is stored trimmed. Images are listed by name, and files are stored without
        // duplicates.
        val body = text.trim()
        session.appendEntry(
            TestChatEntry(
                0,
                "person",
                body,
                images = attachments.map { it.name },
                files = files.distinct(),
                timestamp = clockMillis(),
            )
        )
        // Each message gets the same generic note; the message itself is already in the transcript
        // above it.
        launchTurnWithNote(session, project, "The developer said (above). Go on from there.")
    }

    /** Starts an agent turn, with a note that tells it why. */
    internal fun launchTurnWithNote(session: TestChatSession, project: TestProjectResponse, note: String) {
        // running is set before the launch, as in launchAgentLoop.
        session.updateResponse { it.copy(running = true) }
        // Replacing the job is what makes this turn the one requireIdle and stopChat see.
        session.job = scope.launch { AgentSessionRunner(this@TestChatService, project, session, note).runSuspend(this) }
    }

    /** The first line of how a session ended, or an empty string. */
    internal fun summarizeEnd(end: SessionEnd): String =
        end.summary?.lineSequence()?.firstOrNull() ?: ""

    /**
     * One agent turn with the file tools and the test tools. The files it
     * reads are kept; an ending other than a finished turn is added to the
     * transcript.
     */
    internal suspend fun runAgentSession(
        session: TestChatSession,
        project: TestProjectResponse,
        note: String,
    ): SessionEnd {
        // Checked again because the turn runs later on the scope. If AI was turned off in between,
        // the turn fails with 503.
        if (!aiProvider.settings().available) {
            throw TestRunException(
                503,
                "Turn on AI in Settings to use the test agent."
            )
        }
        val state = session.state.value
        // The toolkit is built fresh for each turn, around this conversation and project.
        val toolkit = AgentToolkit(session, project)
        // With no explicit choice, modelFor returns the default chat client.
        val model = modelFor(session.model)
        // The response shows the chosen model, else the settings' model. A blank setting is shown
        // as null.
        session.updateResponse {
            it.copy(model = session.model?.model ?: aiProvider.settings().model.ifBlank { null })
        }
        // The agent gets the test prompt, this turn's tools and the shared budget. onStep streams
        // each step into the transcript as it happens.
        val agent = AgentSession(
            model,
            "test-agent",
            AddTestPrompt.system(),
            toolkit.tools(),
            emptyList(),
            budget,
            secondaryContext = defaultContext(),
            onStep = { step -> recordStep(session, step) },
            media = true,
        )
        // Reads are tracked against this root for the whole session, and only paths inside it are
        // kept.
        val root = Path.of(session.root)
        // Every file read the agent makes while the session runs is recorded by its path relative
        // to the root.
        val end = FolderWatcher.watch(
            root,
            { read -> relativeFilePath(root, read)?.let { session.readFiles.add(it) } },
            { EndSessionStage(agent, state, session, project, note, this@TestChatService).endSession() },
        )
        // Endings "turn" and "said" are already visible in the transcript. Any other ending with a
        // summary is added: "model" endings as an error entry, the rest as something said.
        if (end.reason !in setOf("turn", "said")) {
            end.summary?.let { reason ->
                session.appendEntry(
                    TestChatEntry(
                        0,
                        if (end.reason == "model") "error" else "said",
                        reason,
                        timestamp = clockMillis(),
                    )
                )
            }
        }
        return end
    }

    /**
     * Adds the agent's steps to the transcript as they stream: a tool call
     * gets a running row that its result completes.
     */
    private fun recordStep(session: TestChatSession, step: SessionStep) {
        // The conversation id prefixes each pending key, so tool calls from different
        // conversations stay apart.
        val id = session.state.value.id
        // Results pair with the most recent call of the same tool: the key holds one index per
        // tool. A result with no pending key, such as one from a silent tool, is dropped.
        when (step.kind) {
            "result" -> pendingToolEntries.remove("$id/${step.tool}")?.let { index ->
                session.updateEntry(index) { it.copy(stepStatus = step.text, detail = step.detail) }
            }
            "said" -> session.appendEntry(TestChatEntry(0, "said", step.text, timestamp = clockMillis()))
            "tool" -> {
                // Silent tools show up in the transcript through their own entries, such as the
                // plan, the spec or the run.
                if (step.tool in silentTools) return
                val key = "$id/${step.tool}"
                // The row starts as "running"; its result later fills in the status and the
                // detail.
                pendingToolEntries[key] = session.appendEntry(
                    TestChatEntry(0, "tool", step.text, step.tool, "running", timestamp = clockMillis())
                )
            }
            "thinking" -> session.appendEntry(
                TestChatEntry(0, "thinking", step.text, timestamp = clockMillis())
            )
        }
    }

    /**
     * Returns the default chat client when there is no choice, or when both of its fields are
     * null.
     */
    private fun modelFor(choice: ModelChoice?): AgentContext {
        val default = AiClients.chatClient(aiProvider)
        // Otherwise a missing field comes from the settings: model null with thinking true gives
        // the settings' model with thinking on, and a blank settings model becomes null.
        if (choice == null || choice.model == null && choice.thinking == null) return default
        return aiProvider.withModel(
            ModelChoice(
                choice.model ?: aiProvider.settings().model.ifBlank { null },
                choice.thinking ?: aiProvider.settings().thinking,
            )
        )
    }

    /**
     * The provider itself, handed to the agent as its secondary context.
     */
    private fun defaultContext(): AgentContext = aiProvider

    /** The path of a file read, relative to the root, or null when it is not inside it. */
    private fun relativeFilePath(root: Path, read: FolderRead): String? {
        // Only reads of kind "file" count; any other kind yields null.
        if (read.kind != "file") return null
        // Text that is not a valid path yields null instead of an error.
        val path = runCatching { Path.of(read.text) }.getOrNull() ?: return null
        // A relative path is resolved against the root, and normalize removes "..". With root /p,
        // "src/a.ts" becomes /p/src/a.ts, while "../x" becomes /x.
        val resolved = (if (path.isAbsolute) path else root.resolve(path)).normalize()
        // Only paths still under the root are kept, relative to it: /p/src/a.ts gives "src/a.ts",
        // and /x gives null.
        return if (resolved.startsWith(root)) root.relativize(resolved).toString() else null
    }

    /**
     * The same set serves every conversation.
     */
    companion object {
        /** Tools whose calls get no row of their own in the transcript. */
        private val silentTools = setOf("ask", "propose_plan", "write_spec", "run_spec", "report", "done")
    }

    /** The agent's tools: file tools over the folder and the test tools. */
    inner class AgentToolkit(
        val conversation: TestChatSession,
        val project: TestProjectResponse,
    ) {
        /**
         * Read on every access, so each tool handler sees the latest state, not the state when the
         * turn began.
         */
        val currentResponse: TestChatResponse get() = conversation.state.value
        fun currentResponse(): TestChatResponse = currentResponse

        /**
         * The file tools read through readFile and record each path they read. The seven test
         * tools follow.
         */
        fun tools(): List<ToolSpec> = FileTools(
            listSpecs,
            { path -> readFile(path) },
            { path, _ -> conversation.readFiles.add(path) },
        ).tools() + listOf(
            lookTool(),
            askTool(),
            proposePlanTool(),
            draftSpecTool(),
            writeSpecTool(),
            runSpecTool(),
            reportTool(),
        )

        /** The file tools' callback: reads stay inside the folder. */
        private suspend fun readFile(path: String): String {
            val given = Path.of(path)
            // Absolute paths are refused, and so are paths that normalize to outside the root:
            // "a/../../b" becomes "../b" and is refused, while "a/../b" becomes "b" and is
            // allowed.
            if (given.isAbsolute || given.normalize().startsWith("..")) {
                throw ToolException("Read a path inside the folder, relative to its root.")
            }
            // The path goes to the folder reader as given, unnormalized.
            return folder.read(path)
        }

        /**
         * rawResult marks the page outline to be handed back as it is. The only required parameter
         * is the path.
         */
        private fun lookTool() = ToolSpec(
            name = "look",
            description = "Open a page of the running app, read-only, and see its accessibility outline: " +
                "roles and accessible names, as the spec finds them. First line: where it is and its title. " +
                "Signed in as runs are; requests that change data are blocked.",
            parameters = JsonObjectSchema.builder()
                .addStringProperty("path", "The path, from /: /clients?status=open.")
                .addStringProperty("region", "Only this part of the page, by its line in an earlier outline: `dialog \"New client\"`.")
                .addIntegerProperty("page", "The page of that region's rows, from 1.")
                .required("path")
                .build(),
            rawResult = true,
            handler = { OpenPageHandler(this, this@TestChatService).runOpenPage(it) },
        )

        /**
         * The question is shown with its options, and the turn ends so the developer's answer
         * comes next.
         */
        private fun askTool() = ToolSpec(
            name = "ask",
            description = "Ask the developer one question you cannot answer from the code or the page, with " +
                "options when you can offer some. Ends your turn; their answer comes next.",
            parameters = JsonObjectSchema.builder()
                .addStringProperty("question", "The question, in one or two sentences.")
                .addProperty(
                    "options",
                    JsonArraySchema.builder()
                        .description("Answers they can pick; they may also type their own.")
                        .items(JsonStringSchema.builder().build())
                        .build(),
                )
                .required("question")
                .build(),
            isLoopEnd = true,
            handler = { AskQuestionHandler(this, this@TestChatService).runAskQuestion(it) },
        )
        /**
         * This tool does not end the turn, so the agent can go straight on to draft_spec.
         */
        private fun proposePlanTool() = ToolSpec(
            name = "propose_plan",
            description = "Show the developer the test's plan to confirm: short steps in words, in order, the last one a " +
                "check. Each check says what it expects and where that comes from. A new plan " +
                "replaces the one shown. Then, at once, write its spec with draft_spec.",
            parameters = JsonObjectSchema.builder()
                .addStringProperty("title", "What the test proves, as a sentence: \"a new client appears in the list\".")
                .addProperty(
                    "steps",
                    JsonArraySchema.builder()
                        .description("The steps.")
                        .items(
                            JsonObjectSchema.builder()
                                .addStringProperty("title", "The step in a few words: \"Add a client\", \"Check: the list shows it\".")
                                .addStringProperty("expect", "For a check: what the app should show or do.")
                                .addStringProperty("source", "For a check: where that comes from: \"the developer\", \"ClientForm.tsx:88\", \"the page\".")
                                .required("title")
                                .build(),
                        )
                        .build(),
                )
                .addStringProperty("data", "The data the test makes for itself, in words.")
                .required("title", "steps")
                .build(),
            handler = { ProposePlanHandler(this, this@TestChatService).runProposePlan(it) },
        )
        /**
         * This tool ends the turn: the draft is kept until the plan is confirmed, and
         * announcePlanConfirmed decides whether it is reused.
         */
        private fun draftSpecTool() = ToolSpec(
            name = "draft_spec",
            description = "Right after propose_plan: write the spec of the plan just shown, as a Playwright spec " +
                "in TypeScript, one test.step per plan step titled as the plan titles it. It is " +
                "checked, kept, and runs only once the developer confirms the plan. Ends your turn.",
            parameters = JsonObjectSchema.builder()
                .addStringProperty("code", "The whole spec file.")
                .required("code")
                .build(),
            isLoopEnd = true,
            handler = { WriteSpecHandler(this).runWriteSpec(it) },
        )

        /**
         * Unlike draft_spec, this tool does not end the turn, so the agent can run the spec next.
         * It is marked writes = true.
         */
        private fun writeSpecTool() = ToolSpec(
            name = "write_spec",
            description = "Write the test as a Playwright spec in TypeScript, from the confirmed plan: " +
                "one test.step per plan step, titled as the plan titles it. It is " +
                "checked before it is kept; a refusal lists each problem with its " +
                "line. After a failed run, this is how you fix the test.",
            parameters = JsonObjectSchema.builder()
                .addStringProperty("code", "The whole spec file.")
                .required("code")
                .build(),
            writes = true,
            handler = KeepSpecHandler(this, this@TestChatService),
        )

        /**
         * It takes no parameters and always runs the current spec; executeRun refuses when there
         * is none.
         */
        private fun runSpecTool() = ToolSpec(
            name = "run_spec",
            description = "Run the current spec against the running app, watched by the developer. " +
                "Answers how it went: passed, failed (the step, the error, the line) " +
                "or could not run (why).",
            parameters = JsonObjectSchema.builder().build(),
            writes = true,
            handler = RunSpecHandler(this, this@TestChatService),
        )

        /**
         * The verdict, checked against the last run, enters the transcript with the summary.
         */
        private fun reportTool() = ToolSpec(
            name = "report",
            description = "Tell the developer how the test came out, after it ran: passed, bug " +
                "(the app did something other than a check expects), could-not-run, or " +
                "unresolved (the test kept failing for its own reasons and the fixes ran " +
                "out). Ends your turn.",
            parameters = JsonObjectSchema.builder()
                .addEnumProperty("verdict", listOf("passed", "bug", "could-not-run", "unresolved"))
                .addStringProperty(
                    "summary",
                    "In two or three sentences: what was checked, and for a bug what " +
                        "the app did against what was expected, with the file:line when you know it.",
                )
                .required("verdict", "summary")
                .build(),
            isLoopEnd = true,
            handler = ReportVerdictHandler(this, this@TestChatService),
        )

        /**
         * Turns the agent's steps array into plan steps. Anything other than an array gives an
         * empty list.
         */
        fun parsePlanSteps(node: JsonNode): List<TestChatPlanStep> {
            if (!node.isArray) return emptyList()
            return node.mapNotNull { step ->
                val title = step.path("title").asString("").trim()
                // Steps with no title after trimming are dropped: [{"title":" Add "},{"title":""}]
                // gives one step, "Add".
                if (title.isEmpty()) return@mapNotNull null
                // An expect or source that is blank after trimming is stored as null, not as an
                // empty string.
                TestChatPlanStep(
                    title = title,
                    expect = step.path("expect").asString("").trim().ifEmpty { null },
                    source = step.path("source").asString("").trim().ifEmpty { null },
                )
            }
        }

    }
}
