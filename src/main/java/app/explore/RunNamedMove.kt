package app.explore

import com.altatix.automator.web.ExploreMove
import tools.jackson.databind.JsonNode

/** Run a move given by its move name. */
private suspend fun runNamedMove(explorer: ScreenExplorer, node: JsonNode): String =
  ScreenExplorer.runMove(explorer, ExploreMove(ArgReader.requireString(node, "move")), null)

/** The explorer's history tool. */
internal suspend fun historyRunner(explorer: ScreenExplorer, node: JsonNode): String = runNamedMove(explorer, node)
