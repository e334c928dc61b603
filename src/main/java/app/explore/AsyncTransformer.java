package app.explore;

import kotlin.coroutines.Continuation;

/**
 * A suspending transform from an input to an output.
 */
public interface AsyncTransformer<I, O> {
    /**
     * Returns the output directly, or suspends and delivers it through continuation.
     */
    Object transform(I i, Continuation<? super O> continuation);
}
