/*
 * Crawls the app's pages breadth first and emits scan events as a cold flow, opening the browser
 * on the first start path and closing it however the flow ends. A FIFO queue of path, depth and
 * source triples, guarded by a seen set, makes each normalised path open at most once. For each
 * page that opens, the crawl emits ScreenFound with its screenshot and named elements, then
 * LinkFound for each in-app link. ScanEnded closes the flow with the count of screens found and
 * whether the depth limit stopped any link.
 */
package app.explore

import com.altatix.automator.scan.AriaNode
import com.altatix.automator.scan.LinkFound
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScanEnded
import com.altatix.automator.scan.ScannedScreen
import com.altatix.automator.scan.ScreenFailed
import com.altatix.automator.scan.ScreenFound
import com.altatix.automator.scan.ScreenLink
import com.altatix.automator.scan.ScreenOpening
import com.altatix.automator.web.WebStep
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * The scan with AI off: a plain link crawl of the app in the browser, read-only. From the start
 * and seed paths it opens each page of the app's own origin once, breadth first down to the depth
 * limit, pictures it as `screen-NNN.jpg` in the scan's folder, and follows the page's links.
 */
class ScanSource {

    /** The crawl's events for [config]; [ScanEnded] comes last. */
    fun fromConfig(config: ScanConfig): Flow<ScanEvent> = flow {
        // Blocking file I/O runs interruptibly on the IO pool so cancellation can stop it.
        runInterruptible(Dispatchers.IO) { Files.createDirectories(config.folder) }
        val first = config.start.firstOrNull() ?: "/"
        val browser = Browser.open(config.origin, first, config.folder, config.session, config.account, readOnly = true)
        var screens = 0
        var limited = false
        try {
            val queue = ArrayDeque<Triple<String, Int, String?>>()
            val seen = mutableSetOf<String>()
            (config.start + config.seeds).map { UrlNormalizer.normalize(it) }.forEach {
                if (seen.add(it)) queue.addLast(Triple(it, 0, null))
            }
            while (queue.isNotEmpty()) {
                val (path, depth, from) = queue.removeFirst()
                emit(ScreenOpening(path, depth, from))
                val opened = browser.perform(WebStep("navigate", value = path))
                val traffic = browser.traffic()
                // A page fails when the step is broken, or when it did not pass and no response
                // status was seen. A non-passing navigation that did get a status is still
                // scanned.
                if (opened.broken || (!opened.passed && traffic.status == null)) {
                    emit(ScreenFailed(path, opened.problem ?: "it did not open"))
                    continue
                }
                val look = browser.look()
                // The screen is recorded under the path resolved from the browser's current URL
                // rather than the queued path, and its links resolve against that.
                val here = LinkResolver.resolve(config.origin, path, look.url)
                val actions = browser.liveElements().filter { it.name.isNotBlank() }.map {
                    AriaNode(it.role ?: implicitRole(it.tag), it.name, url = it.href)
                }
                // The file index is the count of screens found so far, so failed pages leave no
                // gaps (000, 001, ...). When screenshot returns null, the expected path is
                // reported anyway.
                val picture = browser.screenshot(config.folder.resolve("screen-%03d.jpg".format(screens)))
                    ?: config.folder.resolve("screen-%03d.jpg".format(screens))
                screens++
                emit(
                    ScreenFound(
                        ScannedScreen(
                            path = here,
                            title = look.title,
                            heading = HEADING.find(look.outline)?.groupValues?.get(1),
                            screenshot = picture,
                            actions = actions,
                            requests = traffic.requests,
                            depth = depth,
                            status = traffic.status ?: 200,
                            reachedBy = listOf(WebStep("navigate", value = here)),
                        ),
                    ),
                )
                for (action in actions) {
                    val href = action.url ?: continue
                    val to = LinkResolver.resolve(config.origin, here, href)
                    // Only links into the app are followed; another origin stays absolute.
                    if (!to.startsWith("/")) continue
                    emit(LinkFound(ScreenLink(here, to, action.name)))
                    // A link past maxDepth is still reported but not queued, and marks the scan
                    // limited: with maxDepth 2, links found on a depth-2 page stop there.
                    if (depth + 1 > config.maxDepth) {
                        limited = true
                    } else if (seen.add(to)) {
                        queue.addLast(Triple(to, depth + 1, here))
                    }
                }
            }
            emit(ScanEnded(screens, 0, limited))
        } finally {
            // NonCancellable lets close run even after the collector was cancelled; a failing
            // close is swallowed so it cannot replace the flow's own outcome.
            withContext(NonCancellable) { runCatching { runInterruptible(Dispatchers.IO) { browser.close() } } }
        }
    }

    /**
     * Gives elements without an explicit role one derived from their tag: an a becomes link. Other
     * tags pass through as the role, and no tag at all gives generic.
     */
    private fun implicitRole(tag: String?): String = when (tag) {
        "a" -> "link"
        "select" -> "combobox"
        "input", "textarea" -> "textbox"
        null -> "generic"
        else -> tag
    }

    private companion object {
        /** The first heading of the page's aria snapshot. */
        val HEADING = Regex("""- heading "([^"]*)"""")
    }
}
