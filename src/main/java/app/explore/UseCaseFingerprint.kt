package app.explore

import com.altatix.client.response.TestApiCall
import com.altatix.client.response.TestApiUseCase
import com.altatix.testpilot.scenario.ApiContract
import java.security.MessageDigest

/**
 * A use case's fingerprint, computed locally from the API calls it references:
 *
 *     "api|changes=<sorted write endpoints>"   if any write call
 *  or "api|reads=<sorted ALL endpoints>|title=<lowercased trimmed case title>"
 *
 * and the fingerprint id is `uc_` + the first 6 bytes of the key's SHA-256,
 * as 12 lowercase hex chars.
 *
 * Endpoint keys come from `ApiContract.endpointKey`; a call's endpoint prefers its
 * recorded `operation`, falling back to `"<method> <path>"`.
 */
internal object UseCaseFingerprint {

    /** Read-only HTTP verbs (uppercased). */
    private val SAFE_METHODS = setOf("GET", "HEAD", "OPTIONS")

    /**
     * Fingerprint [useCase] by resolving its [TestApiUseCase.calls] ids against [calls].
     * Counts only calls the use case references; an id with no matching recorded call is ignored.
     */
    fun fingerprint(useCase: TestApiUseCase, calls: List<TestApiCall>): String {
        // If two recorded calls share an id, associateBy keeps the last one.
        val byId = calls.associateBy { it.id }
        // Referenced ids with no recorded call are dropped. Repeated ids collapse later through
        // distinct().
        val inUseCase = useCase.calls.mapNotNull { byId[it] }

        // The verb is the text before the first space of the endpoint key. Any verb outside
        // SAFE_METHODS counts as a write.
        val writes = inUseCase
            .filter { c -> key(c).substringBefore(' ') !in SAFE_METHODS }
            .map(::key)
            .distinct()
            .sorted()
        val reads = inUseCase.map(::key).distinct().sorted()
        val title = useCase.title.trim().lowercase()

        // When there are writes, reads and title are left out, so two use cases changing the same
        // endpoints share an id whatever their titles. A use case with no resolved calls gives
        // "api|reads=|title=<title>".
        val keyStr = if (writes.isNotEmpty()) "api|changes=${writes.joinToString(",")}"
        else "api|reads=${reads.joinToString(",")}|title=$title"

        // Each digest byte is formatted as two hex digits, so six bytes give "uc_" plus 12 chars.
        return "uc_" + MessageDigest.getInstance("SHA-256")
            .digest(keyStr.toByteArray(Charsets.UTF_8))
            .take(6)
            .joinToString("") { "%02x".format(it) }
    }

    /** A recorded call's endpoint key: `ApiContract.endpointKey(<verb>, <path>)`, without any query. */
    private fun key(c: TestApiCall): String {
        // A recorded operation wins over method and path.
        val op = c.operation ?: "${c.method} ${c.path.substringBefore('?')}"
        return ApiContract.endpointKey(
            op.substringBefore(' '),
            op.substringAfter(' ').substringBefore('?'),
        )
    }
}
