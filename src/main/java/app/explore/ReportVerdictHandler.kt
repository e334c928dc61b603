/*
 * Records the agent's final verdict as a "verdict" chat entry after checking it against the last
 * run. The conversation's confirmed flag serves as that outcome: null means nothing has run, true
 * a pass, false a failure.
 */
package app.explore

import app.explore.TestChatService.AgentToolkit
import com.altatix.client.response.TestChatEntry
import tools.jackson.databind.JsonNode

@Suppress("FunctionName")
class ReportVerdictHandler(
    private val toolkit: AgentToolkit,
    private val service: TestChatService,
) : suspend (JsonNode) -> String {

    override suspend operator fun invoke(input: JsonNode): String {
        val verdict = JsonArgs.string(input, "verdict")
        val ran = toolkit.conversation.confirmed
            ?: throw ToolException("Nothing has run yet.")
        // The verdict has to agree with the last run: no "bug" on a passing run,
        // no "passed" on a failing one.
        if (verdict == "passed" && !ran) throw ToolException("The last run did not pass.")
        if (verdict == "bug" && ran) throw ToolException(
            "The last run passed: there is no failure to report as a bug.",
        )
        // A verdict other than "passed" or "bug" passes both checks above and is stored unchanged
        // as the outcome.
        val summary = JsonArgs.string(input, "summary")
        toolkit.conversation.appendEntry(TestChatEntry(
            0,
            kind = "verdict",
            text = summary,
            outcome = verdict,
            timestamp = service.clockMillis(),
        ))
        return "Reported $verdict."
    }
}
