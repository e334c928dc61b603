package app.explore

import org.jetbrains.exposed.v1.core.Table

/** A past run of a test case. */
object TestRunTable : Table("test_runs") {
    val id = varchar("id", 40)
    /**
     * Indexed so the runs of one case can be found.
     */
    val caseId = varchar("case_id", 40).index()
    val projectId = varchar("project_id", 40)
    val startedAt = long("started_at")
    val value = text("value")
    override val primaryKey = PrimaryKey(id)

    // The store's names for these columns.
    val case_id get() = caseId
    val project_id get() = projectId
    val started_at get() = startedAt
}
