package app.explore

import com.altatix.automator.web.WebOutcome
import com.altatix.automator.web.WebStep
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestFact
import com.altatix.client.request.TestWebStep
import com.altatix.client.response.TestStepResultResponse
import com.altatix.testpilot.scenario.SourceExcerpt
import com.altatix.testpilot.web.WebResult
import com.altatix.testpilot.web.WebTurn
import java.util.concurrent.CancellationException

internal object WebRunner {
  // Lets the model plan web steps turn by turn and runs them; returns "passed", "failed"
  // or "error". On "passed", [WebResult.written] carries the steps that ran
  // (with their intent and fact).
  suspend fun run(
    browser: Browser,
    request: TestCaseRequest,
    transformer: WebTurnTransformer,
    runId: String,
    excerpts: List<SourceExcerpt> = emptyList(),
    onProgress: (List<TestStepResultResponse>) -> Unit = { },
    facts: List<TestFact> = emptyList(),
    runToken: String = SampleData.randomToken(),
  ): WebResult {
    // Results of every step run; onProgress gets a copy after each addition.
    val steps = ResultList(onProgress)
    // Passed steps, with the run token masked, returned on success.
    val convertedSteps = mutableListOf<TestWebStep>()
    var feedback: String? = null
    var failures = 0
    val maxTurns = 24
    // Each turn is one model call; the turn limit is spent even on turns that run no steps. If the
    // loop ends without returning, the run is stopped below as an error.
    repeat(maxTurns) {
      val turn = WebTurn(
        title = request.title,
        notes = request.notes,
        intents = request.intents,
        done = convertedSteps.map { (it.intent ?: 0) to it.toWebStep().said() },
        problem = feedback,
        page = browser.look(),
        code = excerpts,
        facts = facts,
        token = runToken,
      )
      val move = try {
        transformer.transform(turn)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // The model gave no answer; report what failed and stop.
        steps.add(
          TestStepResultResponse(
            index = steps.size,
            name = "Stopped: the model did not answer",
            action = "stopped",
            url = "",
            passed = false,
            error = e.message ?: e::class.simpleName,
          ),
        )
        return WebResult(state = "error", steps = steps, written = null)
      }
      move.blocked?.let { problem ->
        steps.add(
          TestStepResultResponse(
            index = steps.size,
            name = "Blocked: the app did not let a planned step be done",
            action = "blocked",
            url = "",
            passed = false,
            error = problem,
            intent = move.intent,
          ),
        )
        // Blocked counts as a failed test, not as an error.
        return WebResult(state = "failed", steps = steps, written = null)
      }
      if (move.steps.isEmpty() && !move.done) {
        feedback = "No steps were given; give the next steps, or say the test is done or blocked."
        // The failures counter counts problems in a row, because each passing step resets it to 0.
        // The third problem in a row ends the run.
        failures++
        if (failures >= 3) return WebResult(state = "error", steps = steps, written = null)
        return@repeat
      }
      // The model's "done" is honoured only when every planned step of this turn ran and passed.
      var ranAll = true
      for (planned in move.steps) {
        // The model may write the literal run token. Masking it first means both the check and the
        // saved step see "{run}", and the real token is filled back in only for the browser.
        val spec = planned.maskRunId(runToken)
        val problem = StepChecker.checkStep(spec, facts)
        if (problem != null) {
          feedback = problem
          ranAll = false
          failures++
          if (failures >= 3) {
            steps.add(
              TestStepResultResponse(
                index = steps.size,
                name = spec.said(),
                action = spec.action,
                url = "",
                passed = false,
                error = problem,
                intent = move.intent,
              ),
            )
            return WebResult(state = "error", steps = steps, written = null)
          }
          // A rejected step drops the rest of this turn's plan. The model replans from the current
          // screen, with the problem sent as feedback.
          break
        }
        val expandedSpec = spec.expandRunId(runToken)
        val result = browser.perform(expandedSpec)
        steps.add(toStepResult(steps.size, expandedSpec, result, move.intent, runId))
        // A broken step ends the run as an error at once, with no retry. A step that only fails
        // gets feedback and another turn.
        if (result.broken) return WebResult(state = "error", steps = steps, written = null)
        if (!result.passed) {
          feedback = "${spec.said()}: ${result.problem}"
          ranAll = false
          failures++
          if (failures >= 3) return WebResult(state = "failed", steps = steps, written = null)
          break
        }
        // Step passed: record the masked step with its intent and fact.
        val step = TestWebStep(
          action = spec.action,
          role = spec.role,
          name = spec.name,
          value = spec.value,
          intent = move.intent,
          testId = spec.testId,
        )
        // The fact is looked up from the masked step, so facts are matched against the "{run}"
        // placeholder rather than the real token.
        convertedSteps.add(step.copy(fact = FactLocator.findForStep(step, facts)))
        feedback = null
        failures = 0
      }
      if (move.done && ranAll) {
        // A run passes only if at least one kept step is a check action. Otherwise the model is
        // asked to add a check, and this counts as a problem.
        return if (convertedSteps.any { it.action in WebStep.CHECKS }) {
          WebResult(state = "passed", steps = steps, written = convertedSteps.toList())
        } else {
          feedback = "Nothing has been checked yet: end each planned step that expects something with a check."
          failures++
          if (failures >= 3) WebResult(state = "error", steps = steps, written = null) else return@repeat
        }
      }
    }
    steps.add(
      TestStepResultResponse(
        index = steps.size,
        name = "Stopped: the test was not finished in 24 turns",
        action = "stopped",
        url = "",
        passed = false,
        error = "The writer took more than 24 turns.",
      ),
    )
    return WebResult(state = "error", steps = steps, written = null)
  }

  // Runs the steps in request.web in order, with the run token filled in, and stops at
  // the first step that fails or breaks.
  suspend fun runSteps(
    browser: Browser,
    request: TestCaseRequest,
    runId: String,
    onProgress: (List<TestStepResultResponse>) -> Unit = { },
    runToken: String = SampleData.randomToken(),
  ): WebResult {
    val steps = ResultList(onProgress)
    // This path allows no retries or feedback. The first failure decides the result.
    for (p in request.web) {
      val spec = p.toWebStep().expandRunId(runToken)
      val o = browser.perform(spec)
      steps.add(toStepResult(steps.size, spec, o, p.intent, runId))
      if (o.broken) return WebResult(state = "error", steps = steps, written = null)
      if (!o.passed) return WebResult(state = "failed", steps = steps, written = null)
    }
    return WebResult(state = "passed", steps = steps, written = null)
  }
}

private fun TestWebStep.toWebStep(): WebStep =
  WebStep(action = action, role = role, name = name, value = value, testId = testId)

// Replace the literal [runToken] in the name, value and testId fields with the placeholder "{run}".
// An empty token leaves the step as it is.
private fun WebStep.maskRunId(runToken: String): WebStep {
  if (runToken.isEmpty()) return this
  fun String.maskToken() = replace(runToken, "{run}")
  return copy(
    name = name?.maskToken(),
    value = value?.maskToken(),
    testId = testId?.maskToken(),
  )
}

// Fill the run token into the name, value and testId fields.
private fun WebStep.expandRunId(runToken: String): WebStep {
  return copy(
    name = SampleData.fillRunToken(name, runToken),
    value = SampleData.fillRunToken(value, runToken),
    testId = SampleData.fillRunToken(testId, runToken),
  )
}

private fun toStepResult(index: Int, spec: WebStep, result: WebOutcome, intent: Int?, runId: String): TestStepResultResponse =
  TestStepResultResponse(
    index = index,
    name = spec.said(),
    action = spec.action,
    url = result.url,
    passed = result.passed,
    elapsedMs = result.elapsedMs,
    // A broken step's problem goes to its own field, a failed step's to the errors list.
    failures = listOfNotNull(if (result.broken) null else result.problem),
    error = if (result.broken) result.problem else null,
    picture = result.picture?.let { "/api/testpilot/runs/$runId/pictures/${it.fileName}" },
    intent = intent,
  )
