package app.explore

import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestSetupResponse
import com.altatix.client.response.TestUseCaseCoverage
import com.altatix.testpilot.explore.UseCasePlan
import java.util.Locale

/**
 * Persists each walked flow, builds the execution plan from the use-cases, the added
 * flows and the normalised title -> id map, and runs it through `runPlan`.
 */
internal class PlanCoverageCollector(
    private val plan: UseCasePlan,
    private val useCaseCoverages: List<TestUseCaseCoverage>,
    private val planner: ScanManager,
    private val projectResponse: TestProjectResponse,
    private val setupResponse: TestSetupResponse,
    private val scanKey: String,
) {
    suspend fun applyPlan(
        scanResponse: TestScanResponse,
        changeHandler: (((TestScanResponse) -> TestScanResponse) -> Unit),
    ) {
        // Flows are saved one at a time before the plan runs, so a failing save skips runPlan
        // entirely.
        for ((_, flow) in plan.walked) planner.savePlanFor(
            scanKey,
            flow,
            scanResponse.origin,
            setupResponse,
        )
        // Trimmed, lower-cased titles of the existing use-cases and the added flows,
        // mapped to their ids. A use-case without a key falls back to its id.
        val addedFlowIdByName = (useCaseCoverages.map { coverage ->
            coverage.title to coverage.key.ifEmpty { coverage.id }
        } + plan.added.map { flow -> flow.title to flow.id }).associate { (name, id) ->
            name.trim().lowercase(Locale.ROOT) to id
        }
        val useCaseLines =     UseCasePromptBuilder.describeUseCases(
                useCaseCoverages,
                plan.added,
                plan.flows,
            )
        // The map is keyed by normalised title, e.g. " Login Flow " becomes "login flow". Where
        // two titles normalise alike, the later entry wins, so an added flow replaces a use-case
        // with the same title.
        planner.runPlan(
            project = projectResponse,
            scan = scanResponse,
            setup = setupResponse,
            change = changeHandler,
            useCaseLines = useCaseLines,
            params = addedFlowIdByName,
        )
        return
    }
}
