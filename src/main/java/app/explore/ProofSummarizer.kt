package app.explore

import com.altatix.client.response.TestProofResponse
import com.altatix.client.response.TestRunResponse

/**
 * Reduces N replays of one test to a verdict: did it prove the behavior,
 * fail on it, or waver; and which step changed.
 *
 * Verdict rules:
 *
 * - proven:       every replay passed.
 * - failing:      no replay passed and none ended in an error; every
 *                 failed run stopped at the same step. A test failing
 *                 the same way everywhere is not flaky.
 * - inconclusive: not every replay passed, but none failed either: the
 *                 rest ended before an assertion decided anything.
 * - flaky:        anything else.
 *
 * changedStep: the earliest first-failing step among failed runs; when no
 * run failed, the last failing step of the first errored run that has one.
 */
object ProofSummarizer {

  fun summarize(runs: List<TestRunResponse>, seed: Long): TestProofResponse {
    val passed = runs.count { it.state == "passed" }
    val failures = runs.filter { it.state == "failed" }
    // runs that neither passed nor failed never answered the question at all.
    val errored = runs.count { it.state != "passed" && it.state != "failed" }
    // the first failing step of each failed run.
    val failingSteps = failures.mapNotNull { it.steps.firstOrNull { step -> !step.passed } }

    // A failed run with no failing step drops out of failingSteps, so the size check sends that
    // case to flaky rather than failing.
    val verdict = when {
      passed == runs.size -> "proven"

      // a clean failure: every replay failed, and all at the same step.
      failures.isNotEmpty() && passed == 0 && errored == 0 &&
        failingSteps.size == failures.size &&
        failingSteps.map { it.index }.distinct().size == 1 -> "failing"

      // not every replay passed, but none failed: the rest ended before
      // an assertion was reached.
      failures.isEmpty() -> "inconclusive"

      else -> "flaky"
    }

    // Ties on index keep the earliest run. The fallback looks only at runs whose state is exactly
    // "error", not at every run counted as errored.
    val changedStep = failingSteps.minByOrNull { it.index }
      ?: runs
        .filter { it.state == "error" }
        .firstNotNullOfOrNull { run -> run.steps.lastOrNull { !it.passed } }

    // trimEnd drops the ": " left when there is no message: a step "Tap OK" with no error gives
    // "Tap OK".
    return TestProofResponse(
      passes = passed,
      runs = runs.size,
      seed,
      changedStep = changedStep?.index,
      changed = changedStep?.let { "${it.name}: ${it.error ?: it.failures.firstOrNull() ?: ""}".trimEnd(':', ' ') },
      errors = errored,
      verdict = verdict,
    )
  }

  /** Describes a proof verdict as one sentence. */
  fun describe(p: TestProofResponse): String {
    // Shown one-based: changedStep 2 reads as "step 3".
    val at = p.changedStep?.let { step -> "step ${step + 1} (${p.changed})" }
    // Any verdict other than the three named ones reads as flaky.
    return when (p.verdict) {
      "proven" -> "Proven: ${p.passes} of ${p.runs} replays passed."
      "inconclusive" -> "Not proven: ${p.errors} of ${p.runs} replays could not run${p.changed?.let { " ($it)" }.orEmpty()}. Prove it again once the app answers."
      "failing" -> "Fails on replay: every replay failed at ${at ?: "the same step"}."
      else -> "Flaky: ${p.passes} of ${p.runs} replays passed${at?.let { "; $it changed" }.orEmpty()}."
    }
  }
}
