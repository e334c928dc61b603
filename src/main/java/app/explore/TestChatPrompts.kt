package app.explore

import com.altatix.ai.session.LiveBlock
import com.altatix.client.response.TestChatEntry
import com.altatix.client.response.TestChatPlan
import com.altatix.client.response.TestChatResponse
import com.altatix.client.response.TestChatRun

/** What the test agent is told on each turn: the conversation so far and the live state. */
object TestChatPrompts {
    /**
     * The turn's message: the project, the transcript so far, the pages looked at and the files
     * read, then [note], why the turn runs.
     */
    fun buildMessage(
        response: TestChatResponse,
        folder: String,
        projectPath: String,
        note: String,
        pages: Map<String, String>,
        seenFiles: List<String>,
    ): String = buildString {
        appendLine("The project's code is in $folder ($projectPath). Its web app runs at ${response.origin}.")
        appendLine()
        appendLine("The conversation so far:")
        response.entries.forEach { entry -> describeEntry(entry)?.let { appendLine(it) } }
        if (pages.isNotEmpty()) {
            appendLine()
            appendLine("Pages you looked at: " + pages.entries.joinToString("; ") { (path, look) -> "$path (${look.lineSequence().first()})" })
        }
        if (seenFiles.isNotEmpty()) {
            appendLine()
            appendLine("Files you read: " + seenFiles.joinToString(", "))
        }
        appendLine()
        append(note)
    }

    /** The live state: the phase, the plan, the spec (or [draft] while there is none) and the last run. */
    fun liveBlocks(response: TestChatResponse, draft: String?): List<LiveBlock> = listOfNotNull(
        LiveBlock("State", "Phase: ${response.phase}. Fixes left: ${response.fixesLeft}.", 0),
        response.plan?.let { LiveBlock("Plan", describePlan(it), 1) },
        (response.spec ?: draft)?.let { LiveBlock(if (response.spec != null) "Spec" else "Draft spec", it, 2) },
        response.entries.lastOrNull { it.run != null }?.run?.let { LiveBlock("Last run", describeRun(it), 3) },
    )

    /** How a run went, in a line or two: its status, the failing step, the error and the line. */
    fun describeRun(run: TestChatRun): String = buildString {
        append(run.status)
        if (run.steps.isNotEmpty()) append(" (${run.steps.count { it.status == "passed" }} of ${run.steps.size} steps passed)")
        run.steps.firstOrNull { it.status == "failed" }?.let { append(", at step \"${it.title}\"") }
        run.error?.let { append(": ").append(it.lineSequence().first()) }
        run.line?.let { append(" (line $it)") }
        run.snippet?.let { append("\n").append(it) }
    }

    private fun describePlan(plan: TestChatPlan): String = buildString {
        append(plan.title).append(if (plan.confirmed) " (confirmed)" else " (not confirmed)")
        plan.steps.forEachIndexed { i, step ->
            append("\n${i + 1}. ${step.title}")
            step.expect?.let { append(" — expects: $it") }
            step.source?.let { append(" (from $it)") }
        }
        plan.data?.let { append("\nData: $it") }
    }

    private fun describeEntry(entry: TestChatEntry): String? = when (entry.kind) {
        "person" -> "- Developer: ${entry.text}" + if (entry.files.isEmpty()) "" else " (files: ${entry.files.joinToString()})"
        "said", "thinking" -> "- You: ${entry.text}"
        "question" -> "- You asked: ${entry.question?.question}"
        "tool" -> "- You used ${entry.tool}: ${entry.stepStatus}"
        "plan" -> entry.plan?.let { "- Plan: ${describePlan(it)}" }
        "spec" -> "- Spec kept."
        "run" -> entry.run?.let { "- Run: ${describeRun(it)}" }
        "verdict" -> "- Verdict ${entry.outcome}: ${entry.text}"
        "error" -> "- Error: ${entry.text}"
        else -> null
    }
}
