package app.explore

import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.testpilot.agent.webexplore.Charter

/**
 * Plans exploration charters from scan coverage: untried engineer use cases,
 * persona goals they don't already cover, and one QA charter per route area.
 */
object CharterPlanner {

  /**
   * Shared area bucket — prefer the charter's own `area`, fall back to `start`.
   * When neither side has an area, charters match on persona.
   */
  fun sameArea(a: Charter, b: Charter): Boolean {
    val areaA = a.area ?: a.start?.let { areaOf(it) }
    val areaB = b.area ?: b.start?.let { areaOf(it) }
    // When only one side has an area, the two never match.
    return if (areaA == null && areaB == null) a.persona == b.persona else areaA == areaB
  }

  fun plannedCharters(scan: ScanCoverage, routes: List<String>, goalsPerPersona: Int = 1): List<Charter> {
    // Built first because persona goals are dropped when any uncovered use-case text contains the
    // goal's words.
    val uncoveredEngineer = buildUncoveredCharters(scan)
    // persona goals of unblocked personas, skipped where an uncovered use-case charter
    // already covers the goal
    val workbench = scan.personas
      .filter { it.blocked == null }
      .flatMap { p ->
        p.goals.take(goalsPerPersona).map { goal ->
          Charter(
            title = "As ${p.name}, $goal",
            kind = "user",
            persona = p.name,
          )
        }
      }
      .filter { c ->
        uncoveredEngineer.none { uc ->
          normalizeWords(uc.useCase ?: "").contains(normalizeWords(c.title.substringAfter(", ")))
        }
      }
    // QA charters, one per route area, starting from the area's shortest path
    val qa = routes
      .filter { " " !in it }
      .map { it.substringBefore('#').substringBefore('?') }
      .groupBy { areaOf(it) }
      .map { (area, paths) ->
        val start = paths.minByOrNull { it.length } ?: "/"
        // home reads as front-door discovery; other areas read as an edge probe
        val axis = if (area == null) {
          "Home: discover what a person can do from the start screen, walk each use case, then try its edges"
        } else {
          val tag = area.replaceFirstChar { it.uppercase() }
          "$tag: discover what a person can do here, walk each use case, then try its edges (empty, invalid, reload, permissions)"
        }
        Charter(title = axis, kind = "qa", area = area, start = start)
      }
    // Order is kept: uncovered use cases, then persona goals, then QA charters.
    return uncoveredEngineer + workbench + qa
  }

  /**
   * "Sign-up Form!" -> "sign up form", so the goal match ignores case and punctuation.
   */
  private fun normalizeWords(text: String): String =
    text.lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()

  /** Charters for engineer-found use cases not tried yet, skipping blocked personas. */
  fun buildUncoveredCharters(scan: ScanCoverage): List<Charter> {
    val blockedPersonaNames =
      scan.personas.filter { it.blocked != null }.map { it.name.lowercase() }.toSet()
    val uncoveredEngineer = scan.useCases
      .filter {
        // A use case with no persona is never treated as blocked, since null is not in the set.
        it.foundBy == "engineer" && it.state == "not-tried" &&
          it.persona?.lowercase() !in blockedPersonaNames
      }
    // features in the order they first appear across all use cases
    val featureOrder = scan.useCases.mapNotNull { it.feature?.lowercase() }.distinct()
    // position of each use case within its feature group
    val indexInFeature = uncoveredEngineer
      .groupBy { it.feature?.lowercase() }
      .values
      .flatMap { group -> group.mapIndexed { index, uc -> uc.id to index } }
      .toMap()
    // Unranked use cases sort as rank 4. Within a rank, the first use case of every feature comes
    // before the second of any, so features take turns. Ties go by the feature's first appearance,
    // with featureless ones last, and persona-bound before persona-less.
    return uncoveredEngineer
      .sortedWith(
        compareBy<UseCaseCoverage>(
          { it.rank ?: 4 },
          { indexInFeature[it.id] ?: 0 },
          { featureOrder.indexOf(it.feature?.lowercase()).let { i -> if (i < 0) Int.MAX_VALUE else i } },
          { it.persona == null },
        ),
      )
      .map { uc ->
        val traceNote = uc.trace.firstOrNull()?.let { ", $it" } ?: ""
        val featureNote = uc.feature?.let { ", part of $it" } ?: ""
        val conditionNote = uc.condition?.let { ", needs $it" } ?: ""
        Charter(
          title = "Reach and walk ${uc.id} \"${uc.title}\"${uc.condition?.let { " (it needs $it)" } ?: ""}",
          kind = if (uc.persona != null) "user" else "qa",
          area = uc.start?.let { areaOf(it) },
          start = uc.start?.takeIf { it.startsWith("/") && '$' !in it && ':' !in it && '[' !in it },
          persona = uc.persona,
          useCase = "${uc.id} \"${uc.title}\"$featureNote$conditionNote$traceNote",
        )
      }
  }

  /** The scan's names for [plannedCharters] and [buildUncoveredCharters]. */
  fun plan(scan: ScanCoverage, routes: List<String>): List<Charter> = plannedCharters(scan, routes)
  fun followUps(scan: ScanCoverage): List<Charter> = buildUncoveredCharters(scan)

  /** First path segment, query/fragment stripped — "/login/email" -> "login". */
  fun areaOf(path: String): String? =
    path.trim('/').substringBefore('/').substringBefore('?').substringBefore('#').ifBlank { null }
}
