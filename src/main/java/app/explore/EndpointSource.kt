package app.explore

import com.altatix.testpilot.scenario.ApiEndpoint

/**
 * A source of the app's API surface and the data its calls need. By default a source knows no
 * base URL and lists no stored names or ids; a source that can read them overrides:
 *
 * <ul>
 *   <li>{@link #listNamesFor} — names stored for a type;
 *   <li>{@link #listIdsInRange} — ids inside a numeric range.
 * </ul>
 */
interface EndpointSource {

    /** The endpoints to scan. */
    suspend fun fetchEndpoints(): List<ApiEndpoint>

    /** The app's base URL, or {@code null} when the source knows none. */
    suspend fun fetchBaseUrl(): String? =
        // Returns null at once without suspending, so the caller gets "no base URL" as the result.
        null

    /** Names actually stored for a type. */
    suspend fun listNamesFor(typeFqn: String): List<String> =
        // Returns an empty list, never null, and ignores typeFqn, so callers can iterate the
        // result without a null check.
        emptyList()

    /** Candidate ids in a range, for a typed numeric adjustable. */
    suspend fun listIdsInRange(from: Long, to: Long): List<String> =
        // Neither from nor to is checked, so even an inverted range such as 10 to 1 yields an
        // empty list here.
        emptyList()
}
