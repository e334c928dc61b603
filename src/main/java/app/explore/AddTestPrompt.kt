package app.explore

/** The test agent's system prompt, kept in the resources (prompts/add-test.md). */
object AddTestPrompt {
    fun system(): String =
        AddTestPrompt::class.java.getResourceAsStream("/prompts/add-test.md")!!.use { it.readBytes().decodeToString() }
}
