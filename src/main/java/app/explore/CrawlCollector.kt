package app.explore

import com.altatix.automator.scan.ScanEnded
import com.altatix.automator.scan.ScreenFound
import com.altatix.testpilot.scenario.AppPage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects scan events: [ScanEnded] only records its limited flag, [ScreenFound] marks the
 * screen's path as reached and records it under its normalized key before it is forwarded,
 * and every other event is forwarded to [handler] as is.
 */
class CrawlCollector(
    private val limitedFlag: Ref.BooleanRef,
    private val coverage: CoverageTracker,
    private val screenPaths: LinkedHashMap<String, String>,
    private val pages: List<AppPage>,
    private val handler: suspend (ScanEvent) -> Unit,
) : FlowCollector<ScanEvent> {

    override suspend fun emit(value: ScanEvent) {
        when (value) {
            is ScanEnded -> {
                // This event is not forwarded, and a later ScanEnded overwrites the flag.
                limitedFlag.element = value.limited
            }
            is ScreenFound -> {
                // Coverage is updated before the handler runs, so the route is already marked when
                // the handler sees the event.
                coverage.markRouteReached(value.screen.path)
                // When normalized keys collide, the latest raw path wins while the key keeps its
                // first insertion position.
                screenPaths[UrlPathNormalizer.normalizeLabeled(value.screen.path, pages)] = value.screen.path
                handler(value)
            }
            else -> handler(value)
        }
    }
}
