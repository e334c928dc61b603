package app.explore

import com.altatix.ai.session.SessionStep

/** Hands each session step to the run. */
internal class SessionStepHandler<T>(private val run: ApiExplorer2.ExploreRun<T>) {
    /**
     * Every step is passed on as is; none is filtered here.
     */
    suspend fun handleStep(step: SessionStep<T>) {
        run.emitStepOf(step)
    }
}
