package app.explore

import tools.jackson.databind.JsonNode

/** Pass the optional text, role, name, url and intent to the explorer. */
private suspend fun verifyStep(explorer: ScreenExplorer, node: JsonNode): String =
  ScreenExplorer.verifyOf(
    explorer,
    text = ArgReader.optionalString(node, "text"),
    role = ArgReader.optionalString(node, "role"),
    name = ArgReader.optionalString(node, "name"),
    url = ArgReader.optionalString(node, "url"),
    intent = ArgReader.optionalString(node, "intent"),
  )

/** The explorer's verify tool. */
internal suspend fun verifyRunner(explorer: ScreenExplorer, node: JsonNode): String = verifyStep(explorer, node)
