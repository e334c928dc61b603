package app.explore

import org.jetbrains.exposed.v1.core.Table

/** A test case, indexed by its project and by the use case it belongs to. */
object TestCaseTable : Table("test_cases") {
    val id = varchar("id", 40)
    val projectId = varchar("project_id", 40).index()
    /**
     * Null when the case belongs to no use case; indexed for lookups by use case.
     */
    val useCase = varchar("use_case", 64).nullable().index()
    val createdAt = long("created_at")
    val updatedAt = long("updated_at")
    val value = text("value")
    override val primaryKey = PrimaryKey(id)

    // The store's names for these columns.
    val project_id get() = projectId
    val use_case get() = useCase
    val created_at get() = createdAt
    val updated_at get() = updatedAt
}
