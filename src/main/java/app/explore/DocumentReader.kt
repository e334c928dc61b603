package app.explore

/**
 * Reads documents by name; listing them is optional.
 */
fun interface DocumentReader {
    /**
     * The only abstract member, so a lambda can implement this interface.
     */
    suspend fun readDocument(name: String): Map<String, Any?>

    /** Document names; empty when your source can't list. */
    suspend fun listDocuments(): List<String> = emptyList()

    /** Document names for [name]; empty unless your source can narrow by name. */
    suspend fun listDocumentsFor(name: String): List<String> = emptyList()

    companion object {
        /** The inert default: reading always fails. */
        val nullReader: DocumentReader = object : DocumentReader {
            // Every call throws a 422 TestRunException; both listings keep their empty defaults.
            override suspend fun readDocument(name: String): Map<String, Any?> =
                throw TestRunException(422, "Reading API documents is not set up in this app.")
        }
    }
}
