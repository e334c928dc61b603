/*
 * Runs one generated Playwright spec as a child node process and turns the reporter's JSON lines
 * into a cold flow of SpecEvents. events writes the spec, plus a config built by config, into a
 * folder. It then starts the Playwright CLI there with stderr sent to a file, parses each stdout
 * line through toEvent and emits the events it recognises. If stdout ends without an Ended or
 * CouldNotRun event, the flow emits CouldNotRun with a reason taken from stderr. The process is
 * killed, and a temporary folder removed, whether the flow finishes, fails or its collector is
 * cancelled.
 */
package app.explore

import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.automator.spec.SpecStatus
import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.job
import tools.jackson.databind.JsonNode

/**
 * Runs specs with npm's @playwright/test, installed in [folder] from the package.json kept there, on [chromium]
 * (Playwright downloads no browser), and reads the run from the folder's JSON-lines reporter as [SpecEvent]s.
 */
class PlaywrightSpecs(folder: Path, private val chromium: String) {
    /**
     * Made absolute because the process runs in another working directory, so the cli.js,
     * node_modules and reporter paths handed to it must not be relative.
     */
    private val folder: Path = folder.toAbsolutePath()

    /** Whether @playwright/test is installed in [folder] (`npm ci` there). */
    val installed: Boolean get() = Files.isRegularFile(folder.resolve("node_modules/@playwright/test/cli.js"))

    /** Runs [run] in a scratch folder (its runDir when given); the process ends when the collector stops. */
    fun events(run: SpecRun): Flow<SpecEvent> = flow {
        // A given runDir is created if needed and kept after the run; otherwise a temporary folder
        // is made and deleted in the finally block.
        val dir = run.runDir?.also(Files::createDirectories) ?: Files.createTempDirectory("testpilot-spec")
        Files.writeString(dir.resolve("case.spec.ts"), run.code)
        Files.writeString(dir.resolve("playwright.config.cjs"), config(run, dir))
        val errors = dir.resolve("stderr.txt")
        val process = ProcessBuilder("node", folder.resolve("node_modules/@playwright/test/cli.js").toString(), "test", "--config", "playwright.config.cjs")
            .directory(dir.toFile())
            .redirectError(errors.toFile())
            .apply {
                // NODE_PATH lets the spec, written outside folder, resolve @playwright/test from
                // folder's node_modules.
                environment()["NODE_PATH"] = folder.resolve("node_modules").toString()
                environment()["PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD"] = "1"
                environment()["FORCE_COLOR"] = "0"
            }
            .start()
        // Kills the process as soon as the collecting job completes or is cancelled, even while
        // the read loop below is blocked on the pipe.
        currentCoroutineContext().job.invokeOnCompletion { process.destroyForcibly() }
        var ended = false
        try {
            process.inputReader().useLines { lines ->
                for (line in lines) {
                    // Lines that are not JSON, or that carry an unknown event, are skipped, so
                    // stray output on stdout does not end the flow.
                    val event = runCatching { Json.mapper.readTree(line) }.getOrNull()?.let(::toEvent) ?: continue
                    // Once true it stays true: either of these event types counts as a final
                    // outcome.
                    ended = ended || event is SpecEvent.Ended || event is SpecEvent.CouldNotRun
                    emit(event)
                }
            }
            // Stdout closed with no final event. The first stderr line containing Error becomes
            // the reason; failing that, its first non-blank line; failing that, the exit code.
            if (!ended) {
                process.waitFor()
                val lines = Files.readAllLines(errors)
                val why = (lines.firstOrNull { "Error" in it } ?: lines.firstOrNull { it.isNotBlank() }) ?: "Playwright stopped with exit code ${process.exitValue()}."
                emit(SpecEvent.CouldNotRun(why))
            }
        } finally {
            // Runs on normal end, failure and cancellation alike.
            process.destroyForcibly()
            if (run.runDir == null) dir.toFile().deleteRecursively()
        }
    }.flowOn(Dispatchers.IO)

    private fun config(run: SpecRun, dir: Path): String {
        // Null entries, such as a missing session file or port, are dropped so the config omits
        // the key rather than setting it to null.
        val use = mapOf(
            "baseURL" to run.origin,
            "headless" to run.headless,
            "storageState" to run.sessionFile?.toAbsolutePath()?.toString(),
            // A failed test's last screen, handed on by the reporter.
            "screenshot" to "only-on-failure",
            "launchOptions" to mapOf(
                "executablePath" to chromium,
                "slowMo" to run.pause.inWholeMilliseconds,
                // The screen of a headless run is streamed from this port.
                "args" to listOfNotNull(run.port?.let { "--remote-debugging-port=$it" }),
            ),
        ).filterValues { it != null }
        // One worker, no retries, and a match on case.spec.ts only, so a run is a single attempt
        // of the one spec written above; artifacts go under dir/results.
        val settings = mapOf(
            "testDir" to dir.toAbsolutePath().toString(),
            "testMatch" to "case.spec.ts",
            "workers" to 1,
            "retries" to 0,
            "outputDir" to dir.resolve("results").toAbsolutePath().toString(),
            "reporter" to listOf(listOf(folder.resolve("json-lines-reporter.cjs").toString())),
            "use" to use,
        )
        // JSON is valid JavaScript, so the settings map serialised by Json.write can be exported
        // as the CommonJS config unchanged.
        return "module.exports = ${Json.write(settings)};\n"
    }

    /**
     * Missing fields fall back to defaults: an empty title, a duration of 0, and INTERRUPTED when
     * an ended event carries no status.
     */
    private fun toEvent(node: JsonNode): SpecEvent? = when (node.path("event").asString("")) {
        "began" -> SpecEvent.Began
        "stepBegan" -> SpecEvent.StepBegan(node.path("index").asInt(), node.path("title").asString(""))
        "stepEnded" -> SpecEvent.StepEnded(
            node.path("index").asInt(), node.path("title").asString(""), node.text("error"), node.path("durationMs").asLong(0),
        )
        "failed" -> SpecEvent.Failed(
            node.path("message").asString(""), node.path("line").takeIf { it.isNumber }?.asInt(), node.text("snippet"), node.text("screenshot")?.let(Path::of),
        )
        "console" -> SpecEvent.ConsoleLog(node.path("message").asString(""), node.path("level").asString("log"), node.path("timestamp").asLong(0), node.text("source"))
        "testEnded" -> SpecEvent.TestEnded
        "ended" -> SpecEvent.Ended(SpecStatus.valueOf(node.path("status").asString("INTERRUPTED")), node.path("durationMs").asLong(0))
        "couldNotRun" -> SpecEvent.CouldNotRun(node.path("reason").asString(""))
        else -> null
    }

    /**
     * Only string nodes count: a missing, null or numeric field yields null rather than text.
     */
    private fun JsonNode.text(name: String): String? = path(name).takeIf { it.isString }?.asString()
}
