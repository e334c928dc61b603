package app.explore

import com.altatix.automator.web.ExploreMove
import tools.jackson.databind.JsonNode

/** Run a move given by its move name. */
private suspend fun runNamedMove(explorer: ScreenExplorer, node: JsonNode): String =
  ScreenExplorer.runMove(explorer, ExploreMove(ArgReader.requireString(node, "move")), null)
