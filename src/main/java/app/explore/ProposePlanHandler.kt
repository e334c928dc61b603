/*
 * Validates the plan steps of a tool call, records the plan on the response in the planned phase
 * under the plan's title, and posts a plan entry. It also drops any spec text and plan kept from
 * an earlier draft, so a new draft must match this plan.
 */
package app.explore

import app.explore.TestChatService.AgentToolkit
import com.altatix.client.response.TestChatEntry
import com.altatix.client.response.TestChatPlan
import com.altatix.client.response.TestChatResponse
import tools.jackson.databind.JsonNode

/** Tool handler: show the developer the plan for sign-off. */
internal class ProposePlanHandler(
    private val toolkit: AgentToolkit,
    private val agent: TestChatService,
) {
    suspend fun runProposePlan(node: JsonNode): String {
        val steps = toolkit.parsePlanSteps(node.path("steps"))
        // Both checks run before any state changes, so a refused call, such as an empty list or a
        // last step whose expect is null or blank, leaves the response as it was.
        if (steps.isEmpty()) throw ToolError("steps is required: at least one, the last a check.")
        if (steps.last().expect.isNullOrBlank()) {
            throw ToolError("The last step must be a check: give it what it expects.")
        }
        val plan = TestChatPlan(
            title = ArgReader.string(node, "title"),
            steps = steps,
            data = ArgReader.optionalString(node, "data"),
        )
        toolkit.conversation.updateResponse { it.withPlan(plan) }
        toolkit.conversation.specText = null
        toolkit.conversation.plan = null
        toolkit.conversation.appendEntry(
            TestChatEntry(id = 0, kind = "plan", plan = plan, timestamp = agent.clockMillis()),
        )
        return "Plan shown: ${steps.size} steps. Now write its spec with draft_spec, " +
            "while what you read is fresh; it runs only once the developer confirms."
    }

    private fun TestChatResponse.withPlan(plan: TestChatPlan) =
        copy(phase = "planned", plan = plan, title = plan.title)
}
