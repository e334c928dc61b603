package com.altatix.testpilot.usecase

import app.explore.RouteMatcher
import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.automator.web.WebStep
import com.altatix.testpilot.scenario.ApiContract
import com.altatix.testpilot.scenario.AppPage
import java.security.MessageDigest
import kotlin.math.max
import kotlin.math.min

/**
 * Derives a stable key for a use case from the observable shape of a run rather than
 * from its title:
 *
 *   - `start`   — the normalized path the journey began on, folded to the matching
 *                 known page when there is one.
 *   - `state`   — the normalized hash fragment of the start URL.
 *   - `changes` — the mutating API calls (`POST`/`PATCH`/…) as endpoint keys, with
 *                 dynamic path segments wildcarded.
 *   - `controls`— the elements the journey operated, as `action <description>`.
 *                 Hashed only when `changes` is empty. Names carrying run markers or
 *                 dynamic values are reduced to their role.
 *   - `reads`   — read-only calls (`GET`/`HEAD`/`OPTIONS`) with their sorted query
 *                 keys, values dropped; used only by [similarity].
 *   - `words`   — the title tokens without stop words; used only by [similarity].
 */
object UseCaseKey {

    /** The parts a use-case key and its similarity are derived from. */
    data class Signature(
        val start: String,
        val state: String,
        val changes: List<String>,
        val controls: List<String>,
        val reads: List<String>,
        val words: Set<String>,
    ) {
        /** The exact string hashed into the key. */
        val canonical: String
            get() {
                val effects =
                    if (changes.isNotEmpty()) "changes=${changes.joinToString(",")}"
                    else "controls=${controls.joinToString(",")}"
                return "start=$start|state=$state|$effects"
            }
    }

    /** Computes the exact-match key for one run. Pure: same [coverage] + [pages] → same key. */
    fun computeKey(coverage: UseCaseCoverage, pages: List<AppPage>): String =
        hashSignature(buildSignature(coverage, pages))

    /** Hashes a [Signature] into a `uc_` key made of the first six SHA-256 bytes of its canonical form. */
    fun hashSignature(signature: Signature): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(signature.canonical.toByteArray(Charsets.UTF_8))
        return "uc_" + bytes.take(6).joinToString("") { it.toHexByte() }
    }

    /**
     * Weighted Jaccard similarity of the two signatures' feature multisets:
     * 0.0 when nothing is shared, 1.0 when the features are identical.
     */
    fun similarity(a: Signature, b: Signature): Double {
        val ta = featuresOf(a).groupingBy { it }.eachCount()
        val tb = featuresOf(b).groupingBy { it }.eachCount()
        val keys = ta.keys + tb.keys
        val inter = keys.sumOf { min(ta[it] ?: 0, tb[it] ?: 0) }
        val union = keys.sumOf { max(ta[it] ?: 0, tb[it] ?: 0) }
        return if (union == 0) 0.0 else inter.toDouble() / union
    }

    /** The start counts twice and each change three times; state, controls, reads and
     *  words count once. */
    private fun featuresOf(s: Signature): List<String> = buildList {
        add("start:${s.start}")
        add("start:${s.start}")
        if (s.state.isNotEmpty()) add("state:${s.state}")
        s.changes.forEach {
            add("change:$it")
            add("change:$it")
            add("change:$it")
        }
        s.controls.forEach { add("control:$it") }
        s.reads.forEach { add("read:$it") }
        s.words.forEach { add("word:$it") }
    }

    private fun Byte.toHexByte(): String = "%02x".format(this)

    /** Builds the [Signature] of one run. Changes, controls and reads are de-duplicated
     *  and sorted, so their order in the run does not matter. */
    fun buildSignature(coverage: UseCaseCoverage, pages: List<AppPage>): Signature {
        val urlStart = coverage.start
            ?: coverage.steps.firstOrNull { it.step.action == "navigate" }?.step?.value
            ?: coverage.screens.firstOrNull()
            ?: "/"
        // Strip hash/query so a deep link keys to its page, not to its anchor or filters.
        val path = urlStart.substringBefore('#').substringBefore('?').ifEmpty { "/" }
        // Fold the start to the matching known page's path; an unmatched path keeps its own.
        val startPage = RouteMatcher.findPage(path, pages)
        val start = startPage?.path?.let { normalizePath(it) } ?: normalizePath(path)

        val hashFragment = urlStart.substringAfter('#', "")
        val state = normalizeText(hashFragment)

        val changes = coverage.requests
            .filter { it.method.uppercase() !in safeMethods }
            .map { ApiContract.endpointKey(it.method, normalizePath(it.path.substringBefore('?'))) }
            .distinct()
            .sorted()

        // Controls describe the elements operated during the journey, not navigation or checks.
        val controls = coverage.steps
            .map { it.step }
            .filter { it.action != "navigate" && it.action !in WebStep.CHECKS }
            .mapNotNull { step -> describeStep(step)?.let { "${step.action} $it" } }
            .distinct()
            .sorted()

        val reads = coverage.requests
            .filter { it.method.uppercase() in safeMethods }
            .map { request ->
                val rawPath = request.path
                val query = rawPath.substringAfter('?', "")
                // Query values are dropped and the keys sorted, so `?limit&q` and
                // `?q&limit` key alike.
                val keys = query.split('&').filter { it.isNotBlank() }.map { it.substringBefore('=') }.sorted()
                val endpoint = ApiContract.endpointKey(request.method, normalizePath(rawPath.substringBefore('?')))
                endpoint + if (keys.isEmpty()) "" else "?${keys.joinToString("&")}"
            }
            .distinct()
            .sorted()

        // Title words feed [similarity] only; they never reach the exact hash.
        val words = coverage.title
            .lowercase()
            .split(Regex("[^a-z0-9]+"))
            .filter { it.length > 1 && it !in stopWords }
            .toSet()

        return Signature(start, state, changes, controls, reads, words)
    }

    private val stopWords = setOf(
        "a", "an", "the", "to", "of", "in", "on", "for", "and", "or", "with",
        "by", "as", "from", "their", "its", "his", "her", "my", "your",
    )

    /** Describes a step's target by its test id, else by role plus normalized name, else
     *  by bare role; a name carrying a run marker or a dynamic value is left out. */
    private fun describeStep(step: WebStep): String? {
        step.testId?.let { return "testid=${it.replace("{run}", "{}")}" }
        step.name?.takeIf { !it.contains("{run}") && !dynamicValuePattern.containsMatchIn(it) }?.let {
            return "${step.role ?: "element"} ${normalizeText(it)}"
        }
        step.role?.let { return "$it ?" }
        return null
    }

    /** Lowercases, collapses whitespace, trims and replaces dynamic values with `{}`. */
    private fun normalizeText(text: String): String =
        text.lowercase()
            .replace(Regex("\\s+"), " ")
            .trim()
            .replace(dynamicValuePattern, "{}")

    /** Rebuilds a path from its non-empty segments, wildcarding route parameters and dynamic values. */
    private fun normalizePath(path: String): String =
        "/" + path.trim('/').split('/').filter { it.isNotEmpty() }.joinToString("/") { segment ->
            when {
                segment.matches(Regex("^(:\\w+\\??|\\[\\.{0,3}\\w+]|\\{\\w+}|\\$\\w*|\\*\\w*)$")) -> "{}"
                dynamicValuePattern.containsMatchIn(segment) -> "{}"
                else -> segment.lowercase()
            }
        }

    private val safeMethods = setOf("GET", "HEAD", "OPTIONS")
    private val dynamicValuePattern = Regex(
        "^\\d+$|^[0-9a-f]{8}-[0-9a-f]{4}-|[\\w.+-]+@[\\w-]+\\.\\w+|\\d{3,}|\\b\\d{1,4}[-/.]\\d{1,2}[-/.]\\d{1,4}\\b",
        RegexOption.IGNORE_CASE,
    )
}
