package app.explore

import com.altatix.automator.web.WebStep
import tools.jackson.databind.JsonNode

/** Press a key; only the keys the explorer allows are accepted. */
private suspend fun pressKey(explorer: ScreenExplorer, node: JsonNode): String {
    val key = ArgReader.requireString(node, "key")
    // The key must appear in ScreenExplorer.pressableKeys; any other key throws before a step
    // runs.
    if (key !in ScreenExplorer.pressableKeys) {
      // The message lists every accepted key.
      throw ToolError("$key is not a key the explorer presses: ${ScreenExplorer.pressableKeys.joinToString()}.")
    }
    return ScreenExplorer.runStep(
      explorer,
      WebStep(
        action = "press",
        role = ArgReader.optionalString(node, "role"),
        name = ArgReader.optionalString(node, "name"),
        value = key,
      ),
      ArgReader.optionalString(node, "intent"),
    )
  }

/** The explorer's press tool. */
internal suspend fun pressRunner(explorer: ScreenExplorer, node: JsonNode): String = pressKey(explorer, node)
