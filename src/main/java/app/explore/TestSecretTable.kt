package app.explore

import org.jetbrains.exposed.v1.core.Table

/** A secret for a target, kept per project and target. */
object TestSecretTable : Table("test_secrets") {
    val projectId = varchar("project_id", 40)
    val targetId = text("target_id")
    val secret = text("secret")
    /**
     * At most one secret per project and target pair.
     */
    override val primaryKey = PrimaryKey(projectId, targetId)

    // The store's names for these columns.
    val project_id get() = projectId
    val target_id get() = targetId
}
