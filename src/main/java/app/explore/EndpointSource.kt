package app.explore

import com.altatix.testpilot.scenario.ApiEndpoint

/**
 * A source of the app's API surface and the data its calls need. By default a source knows no
 * base URL and lists no stored names or ids; a source that can read them overrides:
 *
 * - [listNamesFor] — names stored for a type;
 * - [listIdsInRange] — ids inside a numeric range.
 */
interface EndpointSource {

    /** The endpoints to scan. */
    suspend fun fetchEndpoints(): List<ApiEndpoint>

    /** The app's base URL, or `null` when the source knows none. */
    suspend fun fetchBaseUrl(): String? = null

    /** Names actually stored for a type; by default an empty list, never null. */
    suspend fun listNamesFor(typeFqn: String): List<String> = emptyList()

    /** Candidate ids in a range, for a typed numeric adjustable; none by default. */
    suspend fun listIdsInRange(from: Long, to: Long): List<String> = emptyList()
}
