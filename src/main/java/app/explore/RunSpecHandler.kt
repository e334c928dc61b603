/*
 * Runs service.executeRun for the conversation and project once the phase is past "understand" and
 * "planned". Returns the run's description and, on a failed run, the number of fixes left.
 */
package app.explore

import app.explore.TestChatService.AgentToolkit
import tools.jackson.databind.JsonNode

@Suppress("FunctionName")
class RunSpecHandler(
    private val toolkit: AgentToolkit,
    private val service: TestChatService,
) : suspend (JsonNode) -> String {

    override suspend operator fun invoke(input: JsonNode): String {
        val phaseBefore = toolkit.currentResponse().phase
        // Unlike KeepSpecHandler, no fix budget is checked here, so a kept spec can still be run
        // after the fixes are used up.
        if (phaseBefore == "planned" || phaseBefore == "understand")
            throw ToolException("The plan is not confirmed.")
        val conv = toolkit.conversation
        val project = toolkit.project
        val run = service.executeRun(conv, project)
        val reading = buildString {
            append("The spec ran: ").append(TestChatPrompts.describeRun(run))
            // 2 minus the fixes used is what remains: after one fix, 1.
            if (run.status == "failed") append("\nFixes left: ").append(2 - conv.fixesUsed).append('.')
        }
        return reading
    }
}
