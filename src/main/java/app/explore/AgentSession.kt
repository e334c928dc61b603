package app.explore

import com.altatix.ai.session.LiveBlock
import com.altatix.ai.session.SessionBudget
import com.altatix.ai.session.SessionEnd
import com.altatix.ai.session.SessionSkill
import com.altatix.ai.session.SessionStep
import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.Content
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.response.ChatResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * One agent session: the loop between the model of [context] and its [tools]. Each turn the model
 * gets the conversation ([systemPrompt] with the skills, [history], the first message, what came
 * since) and the live blocks fresh; each tool it calls is run and its text (a [ToolError]'s
 * message for a refusal) goes back as the tool's result. The session offers `done` (and
 * `read_saved` with an [answerStore]), asks the goal check before it lets the model end, keeps the
 * [budget], reports each step to [onStep], and ends with a [SessionEnd]:
 * - "done": the model called done; the summary is its summary;
 * - "said": the model answered in words alone; the summary is what it said;
 * - "turn": a tool that ends the turn ([ToolSpec.isLoopEnd]) ran;
 * - "budget": its turns, tool calls or time ran out; the summary says which;
 * - "model": the model could not be asked; the summary is why.
 * [name] is the job the requests are sent for; [secondaryContext] is the second model the callers
 * hand over (lighter, or the settings' own), kept for them: the loop talks to [context] alone.
 * With [media], the contents given to [run] (images, files) go with the first message.
 */
class AgentSession(
    private val context: AgentContext,
    private val name: String,
    private val systemPrompt: String,
    private val tools: List<ToolSpec>,
    private val history: List<ChatMessage> = emptyList(),
    private val budget: SessionBudget,
    private val secondaryContext: AgentContext? = null,
    private val skills: List<SessionSkill> = emptyList(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val onStep: suspend (SessionStep) -> Unit = {},
    private val answerStore: AnswerStore? = null,
    private val media: Boolean = false,
) {
    /** A session as the explorer opens it: [modelContext] is the model, [jobName] the job, [lightContext] the second model, [stepListener] hears each step. */
    constructor(
        modelContext: AgentContext,
        jobName: String,
        systemPrompt: String,
        toolSpecs: List<ToolSpec>,
        skills: List<SessionSkill>,
        budget: SessionBudget,
        clock: () -> Long,
        lightContext: AgentContext,
        answers: AnswerStore,
        stepListener: suspend (SessionStep) -> Unit,
    ) : this(modelContext, jobName, systemPrompt, toolSpecs, emptyList(), budget, lightContext, skills, clock, stepListener, answers)

    /**
     * Runs the session from [firstUser] to its end. [liveBlocks] are asked for on every turn; of
     * the session's skills, those named in [skills] are added (all of them when none is named);
     * [afterTool] runs after each tool call and its text, if any, goes back with the result;
     * [beforeDone] is the goal check: its text sends the model back to work instead of ending.
     */
    suspend fun run(
        firstUser: String,
        liveBlocks: suspend () -> List<LiveBlock> = { emptyList() },
        contents: List<Content> = emptyList(),
        skills: Set<String> = emptySet(),
        afterTool: suspend () -> String? = { null },
        beforeDone: suspend () -> String? = { null },
    ): SessionEnd {
        val client = AiClients.chatClient(context)
        val started = clock()
        val added = this.skills.filter { skills.isEmpty() || it.name in skills }
        val system = systemPrompt + added.joinToString("") { "\n\n## Skill: ${it.name}\n${it.text}" }
        val first = if (media && contents.isNotEmpty()) UserMessage.from(listOf(TextContent.from(firstUser)) + contents) else UserMessage.from(firstUser)
        val messages = mutableListOf<ChatMessage>(SystemMessage.from(system)).apply { addAll(history); add(first) }
        val byName = tools.associateBy { it.name }
        val offered = (tools + sessionTools()).map { it.toSpecification() }
        var turns = 0
        var calls = 0
        fun end(reason: String, summary: String?) = SessionEnd(reason, summary, turns, calls)

        while (true) {
            if (turns >= budget.maxTurns) return end("budget", "The session used all its ${budget.maxTurns} turns.")
            if (clock() - started >= budget.timeoutMs) return end("budget", "The session ran out of its ${budget.timeoutMs / 1000} s.")
            turns++
            val blocks = liveBlocks().sortedBy { it.priority }
            val sent = if (blocks.isEmpty()) messages else messages + UserMessage.from(blocks.joinToString("\n\n") { "## ${it.title}\n${it.text}" })
            val response: ChatResponse = try {
                withTimeout(budget.callTimeoutMs) {
                    client.chat(name, ChatRequest.builder().messages(sent).toolSpecifications(offered).build())
                }
            } catch (e: TimeoutCancellationException) {
                return end("model", "The model did not answer within ${budget.callTimeoutMs / 1000} s.")
            } catch (e: CancellationException) {
                throw e
            } catch (e: UserFacingError) {
                throw e
            } catch (e: Exception) {
                return end("model", e.message ?: e.toString())
            }
            val reply = response.aiMessage()
            messages += reply
            reply.thinking()?.takeIf { it.isNotBlank() }?.let { onStep(SessionStep("thinking", it)) }
            val text = reply.text()?.trim().orEmpty()

            if (!reply.hasToolExecutionRequests()) {
                val pushback = beforeDone()
                if (pushback != null) {
                    if (text.isNotEmpty()) onStep(SessionStep("thinking", text))
                    messages += UserMessage.from(pushback)
                    continue
                }
                if (text.isNotEmpty()) onStep(SessionStep("said", text))
                return end("said", text.ifEmpty { null })
            }
            if (text.isNotEmpty()) onStep(SessionStep("thinking", text))

            var ending: SessionEnd? = null
            for (request in reply.toolExecutionRequests()) {
                // Every call of the reply gets a result, so the conversation stays whole.
                if (ending != null) {
                    messages += ToolExecutionResultMessage.from(request, "Not run: the session ended.")
                    continue
                }
                if (calls >= budget.maxToolCalls) return end("budget", "The session used all its ${budget.maxToolCalls} tool calls.")
                calls++
                onStep(SessionStep("tool", request.arguments().orEmpty(), request.name()))
                var status = "done"
                var result = when (request.name()) {
                    DONE -> {
                        val summary = runCatching { Json.mapper.readTree(request.arguments()) }.getOrNull()
                            ?.let { ArgReader.optionalString(it, "summary") }
                        val pushback = beforeDone()
                        if (pushback == null) ending = end("done", summary)
                        pushback ?: "Done."
                    }
                    else -> try {
                        runTool(byName, request)
                    } catch (e: ToolError) {
                        status = "failed"
                        e.message.orEmpty()
                    }
                }
                afterTool()?.let { result = "$result\n\n$it" }
                onStep(SessionStep("result", status, request.name(), result))
                messages += ToolExecutionResultMessage.from(request, result)
                // A refused turn-ending tool goes back to the model, which may try again.
                if (ending == null && status == "done" && byName[request.name()]?.isLoopEnd == true) ending = end("turn", null)
            }
            ending?.let { return it }
            if (clock() - started >= budget.timeoutMs) return end("budget", "The session ran out of its ${budget.timeoutMs / 1000} s.")
        }
    }

    /** Runs one call of a caller's tool or read_saved; unknown names and arguments that are not JSON are refused. */
    private suspend fun runTool(byName: Map<String, ToolSpec>, request: ToolExecutionRequest): String {
        val tool = byName[request.name()] ?: sessionTools().firstOrNull { it.name == request.name() }
            ?: throw ToolError("There is no tool named ${request.name()}.")
        val args = runCatching { Json.mapper.readTree(request.arguments().orEmpty().ifBlank { "{}" }) }
            .getOrElse { throw ToolError("The arguments are not JSON: ${it.message}") }
        return tool.handler(args)
    }

    /** The session's own tools besides done: read_saved when there is an answer store. */
    private fun sessionTools(): List<ToolSpec> = listOfNotNull(
        ToolSpec(
            DONE,
            "End the session: call it when the work is done, with a summary of what you did and found.",
            JsonObjectSchema.builder().addStringProperty("summary", "What you did and found.").required("summary").build(),
        ) { "Done." },
        answerStore?.let { store ->
            ToolSpec(
                "read_saved",
                "Read an answer that was saved whole, with its line numbers, from a line (from 1).",
                JsonObjectSchema.builder()
                    .addStringProperty("name", "The name it was saved as.")
                    .addIntegerProperty("line", "The first line to read; 1 when not given.")
                    .required("name")
                    .build(),
                readOnly = true,
            ) { args -> store.read(ArgReader.requireString(args, "name"), ArgReader.optionalInt(args, "line") ?: 1) }
        },
    )

    private fun ToolSpec.toSpecification(): ToolSpecification =
        ToolSpecification.builder().name(name).description(description).parameters(parameters).build()

    private companion object {
        const val DONE = "done"
    }
}
