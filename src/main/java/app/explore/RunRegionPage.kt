package app.explore

import tools.jackson.databind.JsonNode

/** Run a step addressed by region and page; the page defaults to 1. */
private suspend fun runRegionPage(explorer: ScreenExplorer, node: JsonNode): String =
  ScreenExplorer.observePageOf(
    explorer,
    region = ArgReader.optionalString(node, "region"),
    page = ArgReader.optionalInt(node, "page") ?: 1,
  )

/** The explorer's look tool. */
internal suspend fun lookRunner(explorer: ScreenExplorer, node: JsonNode): String = runRegionPage(explorer, node)
