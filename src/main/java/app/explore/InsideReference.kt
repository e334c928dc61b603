package app.explore

// Reference to the toolkit's inside(String) function.
class InsideReference(
    private val toolkit: AgentToolkit,
) : suspend (String) -> String {

    /**
     * Returns toolkit.inside's result for the same input, unchanged.
     */
    override suspend operator fun invoke(input: String): String = toolkit.inside(input)
}
