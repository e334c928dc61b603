package app.explore

import com.altatix.ai.session.SessionStep

/** Hands each session step to the run. */
internal class SessionStepHandler(private val run: ApiExploreAgent.ExploreRun) {
    /**
     * Every step is passed on as is; none is filtered here.
     */
    suspend fun handleStep(step: SessionStep) {
        run.emitStep(step)
    }
}
