package app.explore

import com.altatix.automator.scan.UseCaseCoverage
import tools.jackson.databind.JsonNode

class UseCaseCoverageLambda(private val testchat: testchat) {
    suspend fun runUseCase(node: JsonNode): String {
        // An unknown id becomes a ToolError that names the id asked for.
        val coverage: UseCaseCoverage = testchat.ledger.findUseCase(ArgReader.readString(node, "id"))
            ?: throw ToolError(
                "No use case ${ArgReader.readStringOrNull(node, "id")}: the ledger lists them."
            )
        return testchat.toolSet.describeUseCase(coverage, testchat.ledger)
    }
}
