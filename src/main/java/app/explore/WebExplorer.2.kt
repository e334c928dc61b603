package app.explore

import com.altatix.automator.scan.LinkFound
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScanEnded
import com.altatix.automator.scan.ScreenFound
import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.testpilot.agent.webexplore.ReplayOutcome
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

class WebExplorer(
    scanner: Scanner,
    names: NameProvider,
) {
    val runScan: (ScanConfig) -> Flow<ScanEvent> = scanner::scan
    val connect: suspend (ScanConfig) -> Browser = Companion::openClient
    val replayUseCase: suspend (ScanConfig, UseCaseCoverage) -> ReplayOutcome = Companion::replay
    val nextScreenName: () -> String = names::screenName
    val clock: () -> Long = System::currentTimeMillis

    /**
     * Moves every screenshot into [screenshotDir] under a numbered name, counts screens and
     * found links, and writes both counts into the final [ScanEnded] event.
     */
    fun withScreenshots(events: Flow<ScanEvent>, screenshotDir: Path): Flow<ScanEvent> = flow {
        var screenCount = 0
        var useCaseCount = 0
        events.collect { value ->
            when (value) {
                is ScreenFound -> {
                    // The post-increment numbers screens from zero, so the first is screen-000.jpg
                    // and the eighth is screen-007.jpg; past 999 the name widens to four digits.
                    val target = screenshotDir.resolve(screenshotDestination(screenCount++))
                    val screenshot = value.screen.screenshot
                    // The blocking file move runs on the IO dispatcher and can be interrupted if
                    // the collector is cancelled.
                    val staged = runInterruptible(Dispatchers.IO) { stageScreenshot(screenshot, target) }
                    emit(ScreenFound(value.screen.copy(screenshot = staged)))
                }
                is LinkFound -> {
                    useCaseCount++
                    emit(value)
                }
                is ScanEnded -> emit(value.copy(screens = screenCount, useCases = useCaseCount))
                else -> emit(value)
            }
        }
    }

    companion object {
        private suspend fun openClient(config: ScanConfig): Browser = Browser.open(config)

        private suspend fun replay(config: ScanConfig, coverage: UseCaseCoverage): ReplayOutcome {
            val client = openClient(config)
            try {
                return client.replay(coverage)
            } finally {
                close(client)
            }
        }

        /**
         * NonCancellable lets the close run even when the replay was cancelled, and runCatching
         * keeps a failing close from replacing the replay's result or exception.
         */
        private suspend fun close(client: Browser): Result<Unit> =
            withContext(NonCancellable) {
                runCatching { runInterruptible(Dispatchers.IO) { client.close() } }
            }

        private fun screenshotDestination(position: Int): String = "screen-%03d.jpg".format(position)

        // A failed move is ignored; the target path is returned either way.
        private fun stageScreenshot(from: Path, to: Path): Path {
            runCatching {
                // When the source is missing or not a regular file, nothing moves, yet the target
                // path is still returned and may not exist.
                if (from != to && Files.isRegularFile(from)) {
                    Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
                }
            }
            return to
        }
    }
}
