package app.explore

/** Whether a page that answered fine is an error page all the same, by its title, heading and text. */
object ErrorPages {
    private val ERROR = Regex("""(?i)\b(404|not found|page not found|no such page|something went wrong|an error occurred)\b""")

    fun matches(title: String, heading: String?, text: String): Boolean =
        listOfNotNull(title, heading, text).any { ERROR.containsMatchIn(it) }
}
