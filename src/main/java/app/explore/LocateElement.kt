package app.explore

import tools.jackson.databind.JsonNode

/** Address an element by its role and name. */
private suspend fun locateElement(explorer: ScreenExplorer, node: JsonNode): String =
  ScreenExplorer.clickElementOf(
    explorer,
    ArgReader.requireString(node, "role"),
    ArgReader.requireString(node, "name"),
    ArgReader.optionalString(node, "intent"),
  )

/** The explorer's click tool. */
internal suspend fun clickRunner(explorer: ScreenExplorer, node: JsonNode): String = locateElement(explorer, node)
