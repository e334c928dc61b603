package app.explore

import org.jetbrains.exposed.v1.core.Table

/** A use case, keyed by its project and its key. */
object TestUseCaseTable : Table("test_use_cases") {
    val project = varchar("project_id", 40)
    val key = varchar("key", 64)
    val title = text("title")
    val approved = bool("approved")
    /**
     * A deleted use case stays as a row with this flag set.
     */
    val deleted = bool("deleted")
    val created_at = long("created_at")
    val updated_at = long("updated_at")

    /** The use case in full. */
    val value = text("value")

    /**
     * A key is unique only within its project, so two projects may share it.
     */
    override val primaryKey = PrimaryKey(project, key)
}
