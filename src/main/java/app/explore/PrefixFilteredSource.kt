package app.explore

import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppPage

/** Limits pages and endpoints to files under a prefix (empty = everything); everything else delegates. */
class PrefixFilteredSource(
    private val delegate: ScenarioSource,
    private val prefix: String,
) : ScenarioSource by delegate {

    /**
     * Only the two listings are filtered; other calls go to delegate unchanged.
     */
    override suspend fun listAppPages(): List<AppPage> =
        delegate.listAppPages().filter { matchesPrefix(it.file) }

    override suspend fun fetchEndpoints(): List<ApiEndpoint> =
        delegate.fetchEndpoints().filter { matchesPrefix(it.file) }

    fun matchesPrefix(file: String): Boolean = isUnderPrefix(prefix, file)

    companion object {
        /** Whether [path] sits at or beneath [prefix] — a whole directory, never a name lookalike. */
        fun isUnderPrefix(prefix: String, path: String): Boolean {
            // A prefix of "/src/app/" becomes "src/app": "src/app" and "src/app/a.kt" match,
            // "src/application.kt" does not.
            val scope = prefix.trim('/')
            return scope.isEmpty() || path == scope || path.startsWith("$scope/")
        }
    }
}
