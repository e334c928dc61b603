package app.explore

import com.altatix.testpilot.usecase.FoundUseCase
import com.altatix.testpilot.usecase.UseCaseRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The use-case book: files the use cases that scans and API explores find as [UseCaseRow]s in the
 * store, one row per key (a found use case joins the row holding its key or one of its former
 * keys), each sighting kept as provenance, newest first.
 */
class UseCaseBook(
    private val store: TestStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : UseCaseRecorder {

    /**
     * The run's earlier sightings and those of the dropped runs are taken off every row, then each
     * found use case adds its sighting to its row, or starts a new one. The person's name, edits,
     * approval and tombstone stay as they are.
     */
    override suspend fun recordRun(
        project: String,
        runId: String,
        useCases: List<FoundUseCase>,
        droppedRunIds: List<String>,
    ) = runInterruptible(Dispatchers.IO) {
        val now = clock()
        val gone = droppedRunIds.toSet() + runId
        val rows = store.listUseCaseRows(project)
            .map { row -> row.copy(sightings = row.sightings.filterNot { it.explore in gone }) }
            .toMutableList()
        for (found in useCases) {
            val index = rows.indexOfFirst { row -> found.key in row.keys || found.formerKeys.any { it in row.keys } }
            if (index < 0) {
                rows += UseCaseRow(
                    project = project,
                    key = found.key,
                    title = found.title,
                    foundBy = found.foundBy,
                    persona = found.persona,
                    start = found.start,
                    asked = found.asked,
                    expected = found.expected,
                    formerKeys = found.formerKeys.filterNot { it == found.key },
                    sightings = listOf(found.sighting),
                    createdAt = now,
                    updatedAt = now,
                )
            } else {
                val row = rows[index]
                rows[index] = row.copy(
                    title = found.title,
                    foundBy = found.foundBy,
                    persona = found.persona,
                    start = found.start,
                    asked = found.asked,
                    expected = found.expected,
                    formerKeys = (row.formerKeys + found.key + found.formerKeys).distinct().filterNot { it == row.key },
                    sightings = listOf(found.sighting) + row.sightings,
                    updatedAt = now,
                )
            }
        }
        store.saveUseCaseRows(rows)
    }

    /** The runs the project's listed use cases show (pinned, else newest), so their folders stay. */
    override suspend fun keptRunIds(project: String): Set<String> = runInterruptible(Dispatchers.IO) {
        store.listUseCaseRows(project).filterNot { it.deleted }.mapNotNull { it.shown?.explore }.toSet()
    }
}
