package app.explore

import org.jetbrains.exposed.v1.core.Table

/** A secret for a target, kept per project and target. */
object TestSecretTable : Table("test_secrets") {
    val project_id = varchar("project_id", 40)
    val target_id = text("target_id")
    val secret = text("secret")
    /**
     * At most one secret per project and target pair.
     */
    override val primaryKey = PrimaryKey(project_id, target_id)
}
