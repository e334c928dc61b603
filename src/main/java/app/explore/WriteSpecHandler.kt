/*
 * Accepts a drafted spec only if a plan exists, the phase is planned or confirmed, linting finds
 * nothing, and its test.step blocks match the plan steps in number; it then keeps the code and an
 * unconfirmed copy of the plan on the conversation.
 */
package app.explore

import app.explore.TestChatService.AgentToolkit
import com.altatix.client.response.TestChatPlan
import tools.jackson.databind.JsonNode

/** Tool handler: check a draft spec against the plan and keep it. */
internal class WriteSpecHandler(
    private val toolkit: AgentToolkit,
) {
    suspend fun runWriteSpec(node: JsonNode): String {
        val plan: TestChatPlan = toolkit.currentResponse.plan
            ?: throw ToolError("Propose the plan first, with propose_plan.")
        if (toolkit.currentResponse.phase != "planned" && toolkit.currentResponse.phase != "confirmed") {
            throw ToolError("A draft is written right after a plan is shown. Use write_spec now.")
        }
        // Trailing whitespace is trimmed and one newline added, so "a\n\n" and "a" both become
        // "a\n" before linting.
        val code = ArgReader.string(node, "code").trimEnd() + "\n"
        val problems = SpecLinter.lintSpec(code)
        if (problems.isNotEmpty()) {
            throw ToolError(
                "The draft was not kept. Fix these and draft it again:\n" +
                    problems.joinToString("\n") { "- [${it.rule}] ${it.message}" },
            )
        }
        val steps = SpecLinter.extractSteps(code)
        // Only counts are compared: three test.step blocks against a three-step plan pass,
        // whatever each block does.
        if (steps.size != plan.steps.size) {
            throw ToolError(
                "The draft has ${steps.size} test.step blocks and the plan ${plan.steps.size} steps: " +
                    "one test.step per plan step, in order.",
            )
        }
        toolkit.conversation.specText = code
        toolkit.conversation.plan = plan.copy(confirmed = false)
        return "Draft kept: ${steps.size} steps. It runs when the developer confirms the plan."
    }
}
