package app.explore

import com.altatix.automator.web.ExploreMove
import tools.jackson.databind.JsonNode

/** Check a checkbox addressed by role and name. */
private suspend fun checkBox(explorer: ScreenExplorer, node: JsonNode): String =
  ScreenExplorer.runMove(
    explorer,
    ExploreMove(
      "check",
      ArgReader.requireString(node, "role"),
      ArgReader.requireString(node, "name"),
    ),
    ArgReader.optionalString(node, "intent"),
  )

/** The explorer's check tool. */
internal suspend fun checkRunner(explorer: ScreenExplorer, node: JsonNode): String = checkBox(explorer, node)
