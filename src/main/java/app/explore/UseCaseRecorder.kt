package app.explore

import com.altatix.testpilot.usecase.FoundUseCase

/**
 * Where found use cases are reported. Both calls default to doing nothing, and [DEFAULTS]
 * is an implementation that keeps those defaults.
 */
interface UseCaseRecorder {

    /**
     * Report a run's found use cases. [project] is the project, [runId] the run and [useCases] its
     * whole slate; [droppedRunIds] are the older runs just deleted. Default is a no-op.
     */
    suspend fun recordRun(
        project: String,
        runId: String,
        useCases: List<FoundUseCase>,
        droppedRunIds: List<String>,
    ) {}

    /**
     * The ids of the runs that the use cases filed under [project] still show, so they are kept
     * from deletion; empty by default.
     */
    suspend fun keptRunIds(project: String): Set<String> = emptySet()

    /**
     * Overrides nothing, so recordRun discards its input and keptRunIds always returns an empty
     * set.
     */
    companion object { val DEFAULTS: UseCaseRecorder = object : UseCaseRecorder { } }
}
