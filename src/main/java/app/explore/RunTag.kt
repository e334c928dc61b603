package app.explore

/** What an API run puts into its cases' values. */
object RunTag {
    /** The tag a run's values carry for {run}: its token in lower case, so it fits ids and e-mail addresses alike. */
    fun tagFor(token: String): String = token.lowercase()
}
