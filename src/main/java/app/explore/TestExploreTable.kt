/*
 * Maps test_explores: one row per explore run, keyed by id, indexed by project, with a short kind,
 * optional target, start time and text value.
 */
package app.explore

import org.jetbrains.exposed.v1.core.Table

/** A whole explore run. */
object TestExploreTable : Table("test_explores") {
    val id = varchar("id", 40)
    val projectId = varchar("project_id", 40).index()
    val kind = varchar("kind", 8)
    val targetId = text("target_id").nullable()
    val startedAt = long("started_at")
    val value = text("value")
    override val primaryKey = PrimaryKey(id)

    // The store's names for these columns.
    val project_id get() = projectId
    val target_id get() = targetId
    val started_at get() = startedAt
}
