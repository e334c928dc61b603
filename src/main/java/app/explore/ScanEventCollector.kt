/*
 * Records scan events in the shared screen and link lists and forwards each event to the producer
 * channel. All of this work happens under one mutex, so the list updates and the channel order
 * follow the same sequence when callers run at the same time.
 */
package app.explore

import com.altatix.automator.scan.LinkFound
import com.altatix.automator.scan.ScannedScreen
import com.altatix.automator.scan.ScreenFound
import com.altatix.automator.scan.ScreenLink
import com.altatix.testpilot.agent.webexplore.resume.ResumedScreen
import com.altatix.testpilot.scenario.AppPage
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ScanEventCollector(
  private val mutex: Mutex,
  private val resumedScreens: MutableList<ResumedScreen>,
  private val webExplorer: WebExplorer,
  private val appPages: List<AppPage>,
  private val scannedScreens: MutableList<ScannedScreen>,
  private val links: MutableList<ScreenLink>,
  private val scope: ProducerScope<ScanEvent>,
) {
  suspend fun emit(event: ScanEvent) {
    mutex.withLock {
      when (event) {
        is ScreenFound -> {
          val s = event.screen
          // The key is the route WebExplorer resolves for this path among appPages.
          val screenRoute = webExplorer.resolveRouteOf(s.path, appPages)
          // The picture name uses the number of screens recorded before this one is added, so the
          // first screen gets screen-000.jpg and the thirteenth gets screen-012.jpg.
          resumedScreens += ResumedScreen(
            key = screenRoute,
            path = s.path,
            title = s.title,
            heading = s.heading,
            picture = "screen-%03d.jpg".format(scannedScreens.size),
            actions = s.actions,
            requests = s.requests,
            depth = s.depth,
            status = s.status,
            reachedBy = s.reachedBy,
          )
          scannedScreens += s
        }
        is LinkFound -> links += event.link
        else -> {}
      }
      // Every event is sent while the lock is held, so a send that suspends also holds up other
      // emit calls.
      scope.send(event)
    }
  }
}
