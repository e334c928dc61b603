package app.explore

import org.jetbrains.exposed.v1.core.Table

/** A project that tests are kept for, indexed by its root. */
object TestProjectTable : Table("test_projects") {
    val id = varchar("id", 40)
    /**
     * Indexed so a project can be found from its root.
     */
    val root = text("root").index()
    val name = text("name")
    val path = text("path")
    val createdAt = long("created_at")
    val updatedAt = long("updated_at")
    /**
     * Null when no setup is kept for the project.
     */
    val setup = text("setup").nullable()
    override val primaryKey = PrimaryKey(id)

    // The store's names for these columns.
    val created_at get() = createdAt
    val updated_at get() = updatedAt
}
