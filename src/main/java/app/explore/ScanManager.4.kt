package app.explore

import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestUseCaseSighting
import com.altatix.testpilot.scenario.AppPage
import com.altatix.testpilot.usecase.FoundUseCase

/**
 * Loads the app pages of a project and syncs finished scans with the use case
 * recorder, reporting the scan's use cases when asked to.
 */
internal class ScanManager(
    private val client: TestStore,
    private val caseSource: ScenarioSource?,
    private val setupFactory: () -> UseCaseRecorder,
) : TestScanService {
    /**
     * Any failure while listing, or having no caseSource, gives an empty page list instead of an
     * error.
     */
    private suspend fun loadPages(project: TestProjectResponse): List<AppPage> = runCatching {
        caseSource?.scoped(project.path)?.listAppPages().orEmpty()
    }.getOrDefault(emptyList())

    private suspend fun syncScan(scan: TestScanResponse, sendDiff: Boolean) {
        // A failed key lookup counts as no known keys, so the old-screen cleanup still runs.
        val before = runCatching { setupFactory().fetchKeys(scan.project) }.getOrDefault(emptySet())
        // Old screens are removed even when sendDiff is false; the deleted result is only used
        // when reporting.
        val deleted = runInterruptibleIo { deleteOldScreens(scan, before) }
        if (!sendDiff) return
        val setup = setupFactory()
        setup.recordRun(scan.project, scan.id, buildUseCases(scan), deleted)
    }

    /**
     * A scan without coverage yields no use cases. Every sighting is tagged "web" with the scan's
     * start time.
     */
    private fun buildUseCases(scan: TestScanResponse): List<FoundUseCase> =
        scan.coverage?.useCases.orEmpty().map { useCase ->
            FoundUseCase(
                // Use cases without a key fall back to their id
                id = useCase.key.ifEmpty { useCase.id },
                aliases = useCase.formerKeys,
                title = useCase.title,
                foundBy = useCase.foundBy,
                persona = useCase.persona,
                start = useCase.start,
                asked = useCase.asked,
                expected = useCase.expected,
                sighting = TestUseCaseSighting(
                    scanId = scan.id,
                    tool = "web",
                    id = useCase.id,
                    at = scan.startedAt,
                    title = useCase.title,
                    state = useCase.state,
                    verdict = useCase.verdict,
                    covered = useCase.covered,
                ),
            )
        }

    companion object
}
