package app.explore

import com.altatix.ai.session.SessionBudget
import com.altatix.automator.scan.AriaNode
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScreenRequest
import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.automator.scan.UseCaseStep
import com.altatix.automator.web.WebStep
import com.altatix.testpilot.facts.ScreenAlignment
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

@Suppress("UnusedPrivateMember")
class ScreenExplorer(
    private val browser: Browser,
    private val scanConfig: ScanConfig,
    private val requestLog: RequestLog,
    private val answerProvider: suspend (String) -> String,
    private val runId: String,
    private val budget: SessionBudget,
    private val options: ExploreOptions,
) : AsyncTransformer {

    private var url: String? = null
    private var here: String? = null
    private var coverageLedger: ScreenNode? = null
    private var alignment: ScreenAlignment? = null
    private var coveredCases: List<String>? = null
    private var blockedCases: List<String>? = null
    private var resultPool: ResultPool? = null

    /** Saves a screenshot for the last step of the current use case when that step has none yet. */
    private suspend fun captureStepPicture(pageUrl: String? = null) {
        val ledger = coverageLedger ?: return
        val index = ledger.steps.lastIndex
        // Returns when the ledger has no steps, or when the last step already has a picture, so a
        // repeat call never replaces an earlier screenshot.
        if (index < 0 || ledger.steps[index].picture != null) return
        // The file number is one-based and zero-padded: the first step is "step-01.jpg" and the
        // tenth is "step-10.jpg".
        val relative = "use-cases/${slug(ledger.name)}/step-%02d.jpg".format(index + 1)
        val saved = browser.screenshot(scanConfig.folder.resolve(relative))
        // A failed screenshot leaves the picture null, but the step still gets the current here
        // and url.
        val picture = saved?.let { relative }
        ledger.steps[index] = ledger.steps[index].copy(
            picture = picture,
            here = here,
            url = pageUrl?.let { encodeRunId(it) },
        )
    }

    private fun recordRequests(requests: List<ScreenRequest>) {
        for (request in requests) {
            requestLog.record(request.method, request.path, request.status, "page")
        }
        // Requests are always logged, but they are added to the use case only while a ledger is
        // open.
        coverageLedger?.requests?.addAll(requests)
    }

    private fun screensSection(): String? =
        if (options.coversScreens) "screens" else null

    private fun withCoverageNotes(
        note: String?,
        steps: ScreenNode,
        status: String?,
        list: List<UseCaseStep>,
        stepsNote: String?,
        coverage: UseCaseCoverage,
    ): UseCaseCoverage = coverage.copy(
        status = status,
        note = note ?: if (steps.needsHuman && status == "walked") {
            "a file is uploaded: the written test stops before it"
        } else {
            null
        },
        steps = list + steps.steps,
        stepsNote = stepsNote,
        screenRequests = steps.requests.distinct(),
        notes = steps.readings.toList(),
    )

    private fun withPersona(
        persona: String?,
        coverage: UseCaseCoverage,
    ): UseCaseCoverage = coverage.copy(
        persona = persona ?: coverage.persona,
        here = here,
    )

    private fun markReplayed(coverage: UseCaseCoverage): UseCaseCoverage =
        coverage.copy(replayed = true)

    private fun openResultPool(scope: CoroutineScope, block: suspend (CoroutineScope) -> Unit): ResultSink =
        ResultPool(scope, wholeResults = budget.wholeResults, block = block).also { resultPool = it }

    private fun quoted(s: String): CharSequence = "\"" + s + "\""

    private fun quotedName(node: AriaNode): CharSequence = "\"" + node.name + "\""

    private fun requestWithStatus(request: ScreenRequest): CharSequence =
        request.method + " " + request.path + " \u2192 " + request.status

    private fun requestLine(request: ScreenRequest): CharSequence =
        request.method + " " + request.path

    private fun pathWithoutQuery(s: String): String =
        UrlNormalizer.normalize(s).substringBefore('?')

    /** The first group of the match, paired with the second one or null when that is blank. */
    private fun splitMatch(match: MatchResult): Pair<String, String?> {
        val name = match.groupValues[1]
        val detail = match.groupValues[2]
        return name to detail.ifBlank { null }
    }

    private fun substituteRunIds(step: WebStep): WebStep =
        step.copy(
            name = replaceRunId(step.name),
            value = replaceRunId(step.value),
            testId = replaceRunId(step.testId),
        )

    /** Swaps this run's id for the "{run}" placeholder, so recorded values hold across runs. */
    private fun replaceRunId(s: String?): String? =
        s?.replace(runId, "{run}")

    private fun encodeRunId(url: String): String =
        url.replace(runId, "{run}")

    private fun restoreRunId(url: String): String =
        url.replace("{run}", runId)

    /** The path and query of [value] when it has the scanned origin's scheme, host and port, else null. */
    private fun toSameOriginPath(value: String): String? {
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        val origin = runCatching { URI(scanConfig.origin) }.getOrNull() ?: return null
        if (uri.scheme != origin.scheme || !uri.host.equals(origin.host, true) || effectivePort(uri) != effectivePort(origin)) {
            return null
        }
        // Opaque URIs have no raw path and fall back to "/"; the raw forms keep percent-encoding
        // intact.
        val path = uri.rawPath ?: "/"
        val query = uri.rawQuery?.let { "?$it" } ?: ""
        return UrlNormalizer.normalize(path + query)
    }

    /**
     * java.net.URI reports -1 when no port is written, and any scheme other than https then falls
     * back to 80.
     */
    private fun effectivePort(url: URI): Int = when {
        url.port > 0 -> url.port
        url.scheme == "https" -> 443
        else -> 80
    }

    /**
     * Blocking file work runs on the IO dispatcher, and cancelling the caller interrupts it.
     */
    private suspend fun ensureFixture(format: String): Path = runInterruptible(Dispatchers.IO) { createFixtureFile(format) }

    /** Idempotent: a fixture file that already exists is reused as it is. */
    private fun createFixtureFile(format: String): Path {
        // The name carries the run id, so one fixture per format is shared across a run.
        val file = scanConfig.folder.resolve("fixtures").resolve("e2e-$runId.$format")
        // An existing file is returned without checking its content.
        if (Files.exists(file)) return file
        Files.createDirectories(file.parent)
        when (format) {
            "png" -> Files.write(
                file,
                Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==",
                ),
            )

            "pdf" -> Files.writeString(
                file,
                "%PDF-1.1\n" +
                    "1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n" +
                    "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
                    "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\n" +
                    "trailer<</Root 1 0 R>>\n%%EOF\n",
            )

            "csv" -> Files.writeString(file, "name,email\nE2E $runId,e2e.$runId@example.test\n")
            else -> throw ToolError("$format is not a file the engine makes: png, pdf or csv.")
        }
        return file
    }

    companion object {
        private val DEBUG_BUDGET = SessionBudget(40, 50, 6 * 60_000L)
    }
}
