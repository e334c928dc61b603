package app.explore

/** Turns a failure into the one line a person reads about it. */
object ErrorMapper {
    /** The failure's own message (its first line), else its kind. */
    fun map(error: Throwable): String =
        error.message?.lineSequence()?.firstOrNull()?.takeIf { it.isNotBlank() } ?: (error::class.simpleName ?: "Failed")
}
