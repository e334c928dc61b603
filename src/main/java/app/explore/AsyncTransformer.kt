package app.explore

/**
 * A suspending transform from an input to an output.
 */
interface AsyncTransformer<I, O> {
    /**
     * Returns the output directly, or suspends and delivers it through continuation.
     */
    suspend fun transform(input: I): O
}
