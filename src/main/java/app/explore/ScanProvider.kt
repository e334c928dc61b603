package app.explore

import com.altatix.ai.session.SessionEnd
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScanCoverage
import com.altatix.client.response.TestProjectResponse
import com.altatix.testpilot.agent.drafter.UseCaseDraftRequest
import com.altatix.testpilot.agent.drafter.UseCaseDrafts
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * Supplies the transformers behind scans, drafts and Explore sessions; each one is null while it
 * isn't set up.
 */
interface ScanProvider {
    /** Builds a coverage-scan automator for one of the user's projects, or null when there is none. */
    fun createCoverageScan(response: TestProjectResponse): AsyncTransformer<ScanFlow, ScanCoverage?>?

    /** The plan transformer, or null before that's set up. */
    val testPlanner: PlanTransformer?

    /** Drafts use cases from a request, or null before that's set up. */
    val draftChannel: AsyncTransformer<UseCaseDraftRequest, UseCaseDrafts>?

    /** Drives an Explore session, or null while it isn't set up. */
    val sessionRunner: AsyncTransformer<ExploreSession, SessionEnd>?

    /**
     * Runs the coverage scan for a project and emits its events as they arrive; without a scan
     * automator the events come from a [ScanSource] built from [config].
     */
    fun scanFlow(
        response: TestProjectResponse,
        config: ScanConfig,
    ): Flow<ScanEvent> = createCoverageScan(response)?.let { scan ->
        channelFlow { scan.transform(ScanFlow(config) { send(it) }) }
    } ?: ScanSource().fromConfig(config)

    /**
     * Callers use defaults when none of the transformers is available.
     */
    companion object {
        /** The inert defaults: every part is missing. */
        val defaults: ScanProvider = object : ScanProvider {
            // Returning null makes scanFlow fall back to ScanSource().fromConfig(config), so a
            // scan still emits events when no automator is set up.
            override fun createCoverageScan(response: TestProjectResponse): AsyncTransformer<ScanFlow, ScanCoverage?>? = null
            // Each read runs the getter and yields null, so draft and session runners stay absent
            // in these defaults.
            override val testPlanner: PlanTransformer? get() = null
            override val draftChannel: AsyncTransformer<UseCaseDraftRequest, UseCaseDrafts>? get() = null
            override val sessionRunner: AsyncTransformer<ExploreSession, SessionEnd>? get() = null
        }
    }
}
