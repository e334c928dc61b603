package app.explore

import org.jetbrains.exposed.v1.core.Table

/** A use case, keyed by its project and its key. */
object TestUseCaseTable : Table("test_use_cases") {
    val projectId = varchar("project_id", 40)
    val key = varchar("key", 64)
    val title = text("title")
    val approved = bool("approved")
    /**
     * A deleted use case stays as a row with this flag set.
     */
    val deleted = bool("deleted")
    val createdAt = long("created_at")
    val updatedAt = long("updated_at")

    /** The use case in full. */
    val value = text("value")

    /**
     * A key is unique only within its project, so two projects may share it.
     */
    override val primaryKey = PrimaryKey(projectId, key)

    // The store's names for these columns.
    val project get() = projectId
    val created_at get() = createdAt
    val updated_at get() = updatedAt
}
