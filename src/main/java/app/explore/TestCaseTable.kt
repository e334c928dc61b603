package app.explore

import org.jetbrains.exposed.v1.core.Table

/** A test case, indexed by its project and by the use case it belongs to. */
object TestCaseTable : Table("test_cases") {
    val id = varchar("id", 40)
    val project_id = varchar("project_id", 40).index()
    /**
     * Null when the case belongs to no use case; indexed for lookups by use case.
     */
    val use_case = varchar("use_case", 64).nullable().index()
    val created_at = long("created_at")
    val updated_at = long("updated_at")
    val value = text("value")
    override val primaryKey = PrimaryKey(id)
}
