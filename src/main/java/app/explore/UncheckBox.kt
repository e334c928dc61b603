package app.explore

import com.altatix.automator.web.ExploreMove
import tools.jackson.databind.JsonNode

/** Uncheck a checkbox addressed by role and name. */
private suspend fun uncheckBox(explorer: ScreenExplorer, node: JsonNode): String =
  ScreenExplorer.runMove(
    explorer,
    ExploreMove(
      "uncheck",
      ArgReader.requireString(node, "role"),
      ArgReader.requireString(node, "name"),
    ),
    ArgReader.optionalString(node, "intent"),
  )

/** The explorer's uncheck tool. */
internal suspend fun uncheckRunner(explorer: ScreenExplorer, node: JsonNode): String = uncheckBox(explorer, node)
