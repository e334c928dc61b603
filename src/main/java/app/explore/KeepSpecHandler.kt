/*
 * Validates a spec submitted through a tool call and stores it. Checks run in order: plan phase,
 * fix budget, linter problems, then step count. Any failure throws ToolException with guidance for
 * the agent, and only a spec that passes every check reaches service.recordSpec.
 */
package app.explore

import app.explore.TestChatService.AgentToolkit
import tools.jackson.databind.JsonNode

@Suppress("FunctionName")
class KeepSpecHandler(
    private val toolkit: AgentToolkit,
    private val service: TestChatService,
) : suspend (JsonNode) -> String {

    override suspend operator fun invoke(input: JsonNode): String {
        val plan = toolkit.currentResponse()
        if (plan.phase == "understand" || plan.phase == "planned") throw ToolException(
            "The plan is not confirmed yet: propose it with propose_plan and wait for the developer.",
        )
        val conv = toolkit.conversation
        val afterFailure = conv.confirmed == false && toolkit.currentResponse().phase == "ran"
        // A spec written after a failed run counts as a fix; at most two are allowed.
        if (afterFailure && conv.fixesUsed >= 2) throw ToolException(
            "No fixes left: report unresolved with what you learned.",
        )
        // Trailing whitespace is removed and exactly one newline appended, so "a\n\n" becomes
        // "a\n", as does "a".
        val code = JsonArgs.string(input, "code").trimEnd() + "\n"
        val problems = SpecLinter.lintSpec(code, conv.draftSpec, conv.isLive)
        if (problems.isNotEmpty()) throw ToolException(
            "The spec was not kept. Fix these and write it again:\n" +
                problems.joinToString("\n") { "- [${it.rule}] ${it.message}" },
        )
        val steps = SpecLinter.extractSteps(code)
        val confirmedSteps = toolkit.currentResponse().plan?.steps.orEmpty()
        // One test.step per confirmed plan step.
        if (steps.size != confirmedSteps.size) throw ToolException(
            "The spec has ${steps.size} test.step blocks and the confirmed plan " +
                "${confirmedSteps.size} steps: one test.step per plan step, in order.",
        )
        // The fix is counted only after every check has passed, so a rejected spec costs no fix.
        if (afterFailure) conv.fixesUsed += 1
        service.recordSpec(conv, code)
        // fixesLeft shows the remaining budget: after two fixes it is 0, and any further spec
        // written after a failure is refused above.
        conv.updateResponse { it.copy(fixesLeft = 2 - toolkit.conversation.fixesUsed) }
        return "Spec kept: ${steps.size} steps (${steps.joinToString { it.title }}). Run it with run_spec."
    }
}
