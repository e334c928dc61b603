package app.explore

import com.altatix.client.response.TestScreenResponse
import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppPage
import com.altatix.testpilot.scenario.SourceExcerpt

object ScenarioSourceMapper {

  /**
   * Pure mapping from recorded API calls (+ a static call-graph) to an ordered
   * map of `(relative file path -> 1-based source lines)`.
   *
   * Two anchors:
   *   1. Primary  — each call's `METHOD path` resolved against [endpoints] via
   *      [RouteMatcher.findPage]; the resolved `file:line` is the anchor.
   *   2. Fallback — each response's `TestScreenResponse.code` frame
   *      (`"<rel-file>:<line>"`) supplies a second anchor.
   *
   * Primary anchors are ordered by descending call frequency, then by first
   * occurrence. Capped at 16 distinct files. Pure (no IO).
   */
  fun mapFileLines(
    responses: List<TestScreenResponse>,
    endpoints: List<ApiEndpoint>,
  ): Map<String, List<Int>> {
    // rel file -> 1-based lines, in insertion order.
    val fileLines = LinkedHashMap<String, MutableList<Int>>()

    fun addLine(file: String, line: Int): Boolean =
      fileLines.getOrPut(file) { mutableListOf() }.add(line)

    // Flatten all calls, summarised by normalised key `METHOD PATH-WITHOUT-QS`.
    val allCalls = responses.flatMap { it.requests }
    // eachCount keeps keys in first-occurrence order, so the stable sort below breaks count ties
    // by earliest call.
    val frequency = CallKeyGrouping(allCalls).eachCount()

    // Build matcher-pages over the endpoint index, each paired with its endpoint.
    val pages = endpoints.map { ep ->
      Pair(AppPage(ep.path, ep.file, ep.line, ep.framework), ep)
    }

    // Primary anchor: route-graph resolution, most frequent first.
    for ((key, _) in frequency.entries.sortedWith(CountEntryComparator())) {
      val (method, path) = key.split(' ', limit = 2)
      val candidates = pages.filter { it.second.method.equals(method, ignoreCase = true) }
        .map { it.first }
      val hit = RouteMatcher.findPage(path, candidates) ?: continue
      addLine(hit.file, hit.line)
    }

    // Fallback anchor: source frame "<rel-file>:<line>"; the line defaults to 1.
    for (response in responses) {
      val code = response.code ?: continue
      // Splitting at the last colon keeps any earlier colons in the path. "src/a.kt:42" gives
      // ("src/a.kt", 42); with no colon or no number, the line becomes 1.
      val file = code.substringBeforeLast(':')
      val line = code.substringAfterLast(':').toIntOrNull() ?: 1
      addLine(file, line)
    }

    // The 16-file cap follows first insertion, so files from route resolution always outrank files
    // found only by a fallback frame.
    return fileLines.entries.take(16).associate { it.key to it.value }
  }

  /**
   * Build [SourceExcerpt]s (within a budget of 60 000 characters) for a
   * [mapFileLines] result. Files of at most 260 lines are taken whole; larger
   * files are cut from 20 lines before the first anchor to 90 lines after the
   * last one.
   *
   * [read] loads a file's full text by relative path (return null if it can't be
   * read).
   */
  suspend fun buildExcerpts(
    fileLines: Map<String, List<Int>>,
    read: suspend (relPath: String) -> String?,
  ): List<SourceExcerpt> {
    val excerpts = mutableListOf<SourceExcerpt>()
    var used = 0
    for ((relPath, lines) in fileLines) {
      if (used >= 60_000) break
      val text = read(relPath) ?: continue
      val allLines = text.lines()
      val total = allLines.size
      val (start, end) = if (total <= 260) {
        1 to total
      } else {
        val lo = lines.min()
        val hi = lines.max()
        (lo - 20).coerceAtLeast(1) to (hi + 90).coerceAtMost(total)
      }
      // A frame past the end of a file that has since shrunk leaves nothing to cut: the file is skipped.
      if (start > end) continue
      // The range is 1-based and inclusive, so the index shifts by one.
      val excerpt = allLines.subList(start - 1, end).joinToString("\n")
      // Skip rather than stop, so a smaller later file may still fit the remaining budget.
      if (used + excerpt.length > 60_000) continue
      excerpts += SourceExcerpt(relPath, start, end, excerpt)
      used += excerpt.length
    }
    return excerpts
  }
}
