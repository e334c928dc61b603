package app.explore

import com.altatix.ai.session.SessionBudget
import com.altatix.automator.scan.AriaNode
import com.altatix.automator.scan.LinkFound
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScannedScreen
import com.altatix.automator.scan.ScreenFound
import com.altatix.automator.scan.ScreenLink
import com.altatix.automator.scan.ScreenOpening
import com.altatix.automator.scan.ScreenRequest
import com.altatix.automator.web.WebStep

// The part of the ScreenExplorer class that scans one screen: it reports the screen opening,
// captures its screenshot, builds the screen record and follows its links. It also classifies
// the kind of surface a screen shows.
class ScreenExplorer(
  private val browser: Browser,
  private val screens: ScreenCache,
  private val scanConfig: ScanConfig,
  private val coverage: CoverageTracker,
  private val onActivity: suspend (ScanEvent) -> Unit,
  private val cursor: CursorState = CursorState(),
  private val screenNaming: ScreenNaming = ScreenNaming(),
  private val outlines: OutlineCache = OutlineCache(),
  private val budget: SessionBudget = DEFAULT_BUDGET,
) : Explorer {
  private var url: String = ""

  // The current screen, with the depth and steps that reached it.
  private var here: String = ""
  private var depth: Int = 0
  private var steps: List<WebStep> = emptyList()

  // The current screen's ARIA tree, as text and as nodes.
  private var tree: String = ""
  private var nodes: List<AriaNode> = emptyList()

  /**
   * Files a freshly-found [ScannedScreen]: announces its opening, captures its screenshot, files a
   * [ScreenFound] carrying the screen's main heading, interactive nodes and requests, then the
   * transition edge that brought the explorer here and, unless the URL carries a `#fragment`, a
   * [LinkFound] edge per link target the screen's a11y tree advertises. Finally marks the route
   * reached and makes the screen the current one.
   */
  private suspend fun scanScreen(url: String, previous: String, depth: Int, steps: List<WebStep>, linkLabel: String,
                                 title: String, requests: List<ScreenRequest>, status: Int?, openedVia: String?) {
    // Announce the opening before the screenshot is taken; the source is only set when the
    // explorer came here from another URL.
    onActivity(ScreenOpening(url, depth, previous.takeIf { it != url }, openedVia))
    // Shot labels are zero-padded to three digits, e.g. label 7 gives explore-007.jpg; a null
    // screenshot falls back to the fixed missing file.
    val shot = browser.screenshot(scanConfig.folder.resolve("explore-%03d.jpg".format(screens.nextShotLabel())))
      ?: scanConfig.folder.resolve("explore-missing.jpg")
    // The screen's main heading: the named heading with the lowest level (no level counts as 6).
    val heading = nodes.filter { it.role == "heading" && it.name.isNotBlank() }.minByOrNull { it.level ?: 6 }?.name
    // A failed navigation can still report a success status with an error page, so a status below
    // 400 becomes 404 when the title and heading look like an error page. No status counts as 200.
    val finalStatus = status?.takeIf { it < 400 && ErrorPages.matches(title, heading, "") }?.let { 404 } ?: status ?: 200
    // Keeps only named nodes of interactive roles, with duplicate nodes dropped.
    val interactive = nodes.filter { it.role in AriaRoles.interactive() && it.name.isNotBlank() }.distinct()
    val scanned = ScannedScreen(
      url, title,
      heading, shot,
      interactive, requests.distinct(), depth, finalStatus, steps)
    onActivity(ScreenFound(scanned))
    // The transition edge that brought the explorer here.
    if (previous != url) recordLink(previous, url, linkLabel)
    // A `#fragment` screen files no link edges of its own; any other screen files one per link
    // target in its a11y tree.
    if ('#' !in url) {
      for (node in nodes.filter { it.role == "link" && it.url != null }) {
        // The filter above guarantees a non-null url; targets that do not resolve are skipped.
        val target = UrlNormalizer.resolve(scanConfig.origin, url, node.url!!, node.name) ?: continue
        if (target != url) recordLink(url, target, node.name)
      }
    }
    coverage.markRouteReached(url)
    // The current screen changes only after the edges are filed, so they are recorded against the
    // arguments, not stale state.
    here = url
    this.depth = depth
    this.steps = steps
  }

  /**
   * Files the transition edge for [from] → [to] unless it is a self-loop or the screen cache
   * does not take it as a new transition.
   */
  private suspend fun recordLink(from: String, to: String, label: String) {
    if (from == to) return
    // Only a transition the cache accepts as new is announced, so a repeated edge is filed once.
    if (screens.recordTransition(from, to)) onActivity(LinkFound(ScreenLink(from, to, label)))
  }

  /**
   * Classifies the surface a change opened, from the current a11y tree text: null when [after]
   * holds the same nodes as [before]; otherwise a dialog/alertdialog, a menu or a listbox
   * ("Options") with its accessible name, a tab when [lastLabel] is "tab", else a plain view.
   */
  private fun classifyScreen(before: List<AriaNode>, after: List<AriaNode>, lastLabel: String): Pair<String, String?>? {
    // Matches tree lines such as `- dialog "Name"`; the quoted name may hold backslash-escaped
    // quotes, and group 2 is null when the role has no name.
    val matches = Regex("^\\s*- (dialog|alertdialog|menu|listbox)(?: \"((?:[^\"\\\\]|\\\\.)*)\")?", RegexOption.MULTILINE)
      .findAll(tree).map { it.groupValues[1] to it.groups[2]?.value }.toList()
    // Comparing as sets ignores node order and repeats, so a tree that only reorders or duplicates
    // the same nodes counts as no change.
    if (before.toSet() == after.toSet()) return null
    // A dialog wins over a menu and a menu over a listbox, whatever their order in the tree.
    matches.firstOrNull { it.first == "dialog" || it.first == "alertdialog" } ?.let { return "Dialog" to it.second }
    matches.firstOrNull { it.first == "menu" } ?.let { return "Menu" to it.second }
    matches.firstOrNull { it.first == "listbox" } ?.let { return "Options" to it.second }
    if (lastLabel == "tab") return "Tab" to null
    return "View" to null
  }

  companion object {
    private val DEFAULT_BUDGET = SessionBudget(40, 50, 360_000L)
  }
}
