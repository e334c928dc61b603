package app.explore

import com.altatix.ai.session.SessionBudget
import com.altatix.automator.scan.AriaNode
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.web.WebOutcome
import com.altatix.automator.web.WebStep
import com.altatix.testpilot.agent.screen.KeptScreen
import com.altatix.testpilot.scenario.AppPage

/** Walks an app's screens in a browser and keeps each new screen it reaches. */
class ScreenExplorer(
  private val browser: Browser,
  private val scanConfig: ScanConfig,
  private val appPages: List<AppPage>,
  private val budget: SessionBudget,
  private val screens: ScreenStore,
) : Explorer {
  private var url: String = ""
  private var here: String = ""
  private var depth: Int = 0
  private var steps: List<WebStep> = emptyList()
  private var tree: String = ""
  private var nodes: List<AriaNode> = emptyList()
  private var done: Boolean = false
  private var log: RunLog? = null

  /**
   * Reads the page after [action] ran, matches it to a kept screen or keeps it as a new one,
   * and reports what happened.
   */
  private suspend fun lookAfter(
    action: WebStep,
    name: String,
    outcome: WebOutcome,
    structural: Boolean,
    pageName: String?,
  ): String {
    // Taken before look overwrites nodes and url, so the old and new page can be compared.
    val before = nodes
    val from = url
    val look = browser.look()
    val traffic = browser.traffic()
    recordRequests(traffic.requests)
    val landed = toSameOriginPath(look.url)
    if (landed == null) {
      // The page left the app: go back where it was.
      browser.perform(WebStep("navigate", url = from))
      return "It left the app (${look.url}); went back to $from."
    }
    tree = look.outline
    nodes = InteractiveRoles.parse(tree)
    url = landed
    val normalize: (String) -> String = { stripQuery(it) }
    val screenName = action.name ?: pageName ?: "page"
    // A change only in the query string counts as staying on the same page unless the action was
    // structural.
    val navigated = structural || normalize(landed) != normalize(from)
    val said = pageName ?: action.said()
    // A navigated screen is reached again by one navigate to its URL; a change in place needs the
    // whole step list that led here plus this action.
    val (key, path, reachedBy) = if (navigated) {
      done = false
      Triple(
        ScreenPaths.screenKey(landed, appPages),
        landed,
        listOf(WebStep("navigate", url = landed)),
      )
    } else {
      val found = classifyScreen(before, nodes, name)
        ?: return describeScreen(
          "$said: the page changed in place, nothing new to keep",
          look.title,
          null,
          1,
          traffic.requests,
          traffic.blocked,
        )
      // Whitespace is collapsed so labels with different spacing give the same key.
      val label = (found.second ?: screenName).replace(Regex("\\s+"), " ").trim()
      Triple(
        ScreenPaths.screenKey(landed, appPages, found.first, label),
        ScreenPaths.screenPath(landed, found.first, label),
        steps + action,
      )
    }
    val previous = here
    // Staying on the same path keeps the depth; any other path is one level deeper.
    val nextDepth = if (previous == path) depth else depth + 1
    // keep runs only when the key is unseen; if it declines, find stays null and the not-kept
    // branch reports it.
    val isNew = screens.find(key) == null && screens.keep(key, KeptScreen(path, nextDepth, reachedBy))
    val known = if (isNew) null else screens.find(key)
    val report = if (known == null) {
      if (!isNew) {
        here = path
        steps = reachedBy
        "$said: now on $path, not kept: the scan's screens are spent"
      } else {
        scanScreen(
          path,
          previous,
          nextDepth,
          reachedBy,
          screenName,
          look.title,
          traffic.requests,
          if (navigated) traffic.status else null,
          "Exploring ${ScreenPaths.describe(previous)}: $said",
        )
        "$said: new screen $path kept (${screens.count()} kept in all)"
      }
    } else {
      revisitScreen(previous, known.path, screenName)
      // Later steps continue from the kept screen's path, depth and route.
      here = known.path
      depth = known.depth
      steps = known.reachedBy
      "$said: ${if (known.path == previous) "still on" else "back on"} ${known.path}, a screen already kept (route ${ScreenPaths.route(landed, appPages)})"
    }
    // Each screen is listed once in the visited log.
    log?.visited()?.let { if (!it.contains(here)) it.add(here) }
    return describeScreen(report, look.title, null, 1, traffic.requests, traffic.blocked)
  }

  companion object {
    private val DEFAULT_BUDGET = SessionBudget(40, 50, 360000L)
  }
}
