package app.explore

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestSetupResponse
import com.altatix.testpilot.plan.PlanBrief
import com.altatix.testpilot.plan.PlannedTest
import java.util.UUID

class ScanManager(
    private val client: TestStore,
    private val clock: () -> Long,
) : TestScanService {

    companion object

    /** Map a planner [PlannedTest] onto the app's [TestCaseRequest]. */
    private fun buildRequest(t: PlannedTest, setup: TestSetupResponse, brief: PlanBrief): TestCaseRequest {
        // Files named by the test's basis facts, then the codes of the screens it cites.
        val basisFiles = t.basis.mapNotNull { it.fact?.file }
        // A cited screen is matched by its path; its code is cut before the last ':' to get the key.
        val screenCodes = brief.screens
            .filter { t.screens.contains(it.path) }
            .mapNotNull { it.code?.substringBeforeLast(':') }
        val keys = (basisFiles + screenCodes).distinct()
        val sources = keys
            .mapNotNull { k -> brief.sources[k]?.let { k to it } }
            .toMap()
        return TestCaseRequest(
            title = t.title,
            kind = t.kind,
            url = if (t.kind == "api") setup.api ?: setup.web ?: "" else setup.web ?: setup.api ?: "",
            runner = setup.runner,
            notes = t.notes.ifBlank { null },
            group = t.group,
            priority = t.priority,
            category = t.category,
            steps = t.steps,
            screens = t.screens,
            basis = t.basis,
            // Brief sources for each file or screen key the test relies on; keys without a source are left out.
            sources = sources,
        )
    }

    /**
     * Replace the project's test cases whose definition [TestCaseMapper] counts as intent-only
     * with [plans], leaving the other cases untouched. Each saved case takes its module from
     * [sources], looked up by its trimmed, lowercased group.
     */
    private fun uploadPlans(
        projectId: String,
        plans: List<PlannedTest>,
        setup: TestSetupResponse,
        brief: PlanBrief,
        sources: Map<String, String>,
    ): Int {
        // Old intent-only cases are deleted before any save, so the cases saved below are never
        // picked up by this listing and removed.
        client.listTestCases(projectId)
            .filter { TestCaseMapper.isIntentOnly(it.definition) }
            .forEach { client.deleteTestCase(it.id) }
        // Each case gets base + its index as both timestamps, so times follow plan order and stay
        // distinct: with base 1000, three plans get 1000, 1001 and 1002.
        var seq = 0L
        val base = clock()
        plans.forEach { p ->
            val req = buildRequest(p, setup, brief)
                .copy(module = sources[p.group.trim().lowercase()])
            client.saveTestCase(
                TestCaseResponse(UUID.randomUUID().toString(), projectId, req, base + seq, base + seq),
            )
            seq++
        }
        // This counts the saved plans, not the deleted cases.
        return plans.size
    }

}
