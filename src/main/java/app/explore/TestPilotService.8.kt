package app.explore

import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.notification.Work
import com.altatix.testpilot.web.CodeBehind
import java.util.concurrent.CancellationException

class TestPilotService(
  private val caseStore: TestStore,
  private val launcher: SpecRunner,
  private val driverFactory: ScenarioHub,
  private val executor: WorkTracker,
) : TestpilotService {

  interface CaseRunner {
    suspend fun runCase(project: TestCaseResponse): TestRunResponse?
    suspend fun listRuns(project: TestCaseResponse, caseId: String): List<TestRunResponse>
    suspend fun cleanup(project: TestCaseResponse)
  }


  private suspend fun runTestCase(
    record: TestCaseResponse,
  ): TestRunResponse? {
    val def = record.definition
    validateCase(def)
    val intentOnly = TestCaseMapper.isIntentOnly(def)
    // Intent-only cases cannot run without model options, so they are rejected with 503 before any
    // work is tracked.
    if (intentOnly && launcher.getOptions() == null) {
      throw TestRunException(503, "Writing web tests needs a model: turn on AI in Settings.")
    }

    // Validation comes first, so an invalid case never opens a work handle.
    val handle = executor.begin(
      Work(
        "test-run",
        "Test “${def.title}”",
        fetchProjectRoot(record.project)
      )
    )
    try {
      val cfg = driverFactory.getConfig()

      val creds =
        cfg.postCredentials(fetchProjectRoot(record.project), def.origin, def.runner)
      // Only intent-only cases get generated code-behind.
      val codeBehind = if (intentOnly) buildCodeBehind(def) else CodeBehind.NONE
      val (outcome, runs) = runTestCase(record, creds, codeBehind, true)
      // Only failed runs of cases that are not intent-only get a diagnosis; intent-only outcomes
      // are returned unchanged.
      val result = if (intentOnly || outcome.state != "failed") {
        outcome
      } else {
        val diagnosis = diagnoseFailure(def, outcome)
        outcome.copy(diagnosis = diagnosis)
      }

      execute {
        syncRun(record, runs, def, codeBehind, result)
      }
      handle.finish(TestCaseMapper.summarize(result))
      return result
    } catch (ce: CancellationException) {
      handle.cancel()
      throw ce
    } catch (e: InterruptedException) {
      handle.cancel()
      throw e
    } catch (t: Throwable) {
      handle.fail(ErrorMapper.map(t))
      throw t
    }
  }


  companion object
}
