package app.explore

import org.jetbrains.exposed.v1.core.Table

/** A past run of a test case. */
object TestRunTable : Table("test_runs") {
    val id = varchar("id", 40)
    /**
     * Indexed so the runs of one case can be found.
     */
    val case_id = varchar("case_id", 40).index()
    val project_id = varchar("project_id", 40)
    val started_at = long("started_at")
    val value = text("value")
    override val primaryKey = PrimaryKey(id)
}
