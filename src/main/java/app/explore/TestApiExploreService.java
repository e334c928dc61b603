package app.explore;

import com.altatix.client.request.TestApiExploreRequest;
import com.altatix.client.response.TestApiCallBodies;
import com.altatix.client.response.TestApiExploreResponse;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * The api-explore surface: start, watch, list, read, and drop api explores, and read a single
 * call's bodies.
 */
public interface TestApiExploreService extends AutoCloseable {

    /**
     * Starts an api explore.
     */
    Object saveApiExplore(String name, TestApiExploreRequest request, Continuation<? super TestApiExploreResponse> $completion);

    /**
     * Drops a saved explore.
     */
    Object deleteApiExplore(String name, Continuation<? super Unit> $completion);

    /**
     * The explores for a context, as they are pushed.
     */
    Flow<TestApiExploreResponse> watchApiExplore(String name);

    /**
     * An explore for an instance.
     */
    Object getApiExplore(String name, String instance, Continuation<? super TestApiExploreResponse> $completion);

    /** All saved explores for a context. */
    Object listApiExplores(String name, Continuation<? super List<TestApiExploreResponse>> $completion);

    /**
     * Finds an explore for an instance.
     */
    Object findApiExplore(String name, String instance, Continuation<? super TestApiExploreResponse> $completion);

    /**
     * A single call's request and response bodies.
     */
    Object getApiCallBodies(String name, String instance, String key, Continuation<? super TestApiCallBodies> $completion);

    /**
     * Empty default close, narrowed to throw no checked exception, so callers with
     * try-with-resources need not catch Exception. Implementations holding resources must override
     * it.
     */
    @Override
    default void close() {}
}
