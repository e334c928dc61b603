package app.explore

import java.nio.file.Path

/**
 * On-disk layout of explores, grouped by the project they belong to. The store knows the layout and
 * the id rules, nothing else.
 */
class ExploreStore(private val root: Path) {

    fun projectDir(projectId: String): Path = root.resolve("projects").resolve(projectId.validated())

    /** Explores live under their project. */
    fun exploresDir(projectId: String): Path = projectDir(projectId).resolve("explores")

    /** [exploreDir], as the API explores call it. */
    fun exploreDirectory(projectId: String, exploreId: String): Path = exploreDir(projectId, exploreId)

    fun exploreDir(projectId: String, exploreId: String): Path =
        exploresDir(projectId).resolve(exploreId.validated())

    /** The kept sign-in of a project's target: a browser's storage state, or an API's token. */
    fun sessionFile(projectId: String, targetId: String): Path =
        projectDir(projectId).resolve("sessions").resolve("${targetId.validated()}.json")

    private fun String.validated(): String {
        // Ids are checked before resolve, so an id like ".." or one with a slash never leaves the
        // projects directory.
        require(matches(ID_PATTERN)) { "An id is letters, digits and dashes." }
        return this
    }

    companion object {
        /**
         * matches() needs the whole string to fit: an empty id or a 65-character one throws
         * IllegalArgumentException.
         */
        val ID_PATTERN = Regex("[A-Za-z0-9-]{1,64}")
    }
}
