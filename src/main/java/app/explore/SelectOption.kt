package app.explore

import com.altatix.automator.web.WebStep
import tools.jackson.databind.JsonNode

/**
 * Choose an option from a select control addressed by role and name. The option text
 * goes through the explorer before it is used as the step's value.
 */
private suspend fun selectOption(explorer: ScreenExplorer, node: JsonNode): String =
  ScreenExplorer.runStep(
    explorer,
    WebStep(
      action = "select",
      role = ArgReader.requireString(node, "role"),
      name = ArgReader.requireString(node, "name"),
      value = ScreenExplorer.restoreRunIdOf(explorer, ArgReader.requireString(node, "option")),
    ),
    ArgReader.optionalString(node, "intent"),
  )

/** The explorer's select tool. */
internal suspend fun selectRunner(explorer: ScreenExplorer, node: JsonNode): String = selectOption(explorer, node)
