package app.explore

import com.altatix.testpilot.usecase.FoundUseCase

/**
 * Where found use cases are reported. Both calls default to doing nothing, and [DEFAULTS]
 * is an implementation that keeps those defaults.
 */
interface UseCaseRecorder {

    /**
     * Report a run's found use cases. [runId] is the run, [title] its title and [useCases] its
     * whole slate. Default is a no-op.
     */
    suspend fun recordRun(
        runId: String,
        title: String,
        useCases: List<FoundUseCase>,
        ids: List<String>,
    ) {}

    /** The keys of the use cases already filed under [key]; empty by default. */
    suspend fun fetchKeys(key: String): Set<String> = emptySet()

    /**
     * Overrides nothing, so recordRun discards its input and fetchKeys always returns an empty
     * set.
     */
    companion object { val DEFAULTS: UseCaseRecorder = object : UseCaseRecorder { } }
}
