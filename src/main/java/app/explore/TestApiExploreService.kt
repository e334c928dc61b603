package app.explore

import com.altatix.client.request.TestApiExploreRequest
import com.altatix.client.response.TestApiCallBodies
import com.altatix.client.response.TestApiExploreResponse
import kotlinx.coroutines.flow.Flow

/**
 * The api-explore surface: start, watch, list, read, and drop api explores, and read a single
 * call's bodies.
 */
interface TestApiExploreService : AutoCloseable {

    /**
     * Starts an api explore.
     */
    suspend fun saveApiExplore(name: String, request: TestApiExploreRequest): TestApiExploreResponse

    /**
     * Drops a saved explore.
     */
    suspend fun deleteApiExplore(name: String)

    /**
     * The explores for a context, as they are pushed.
     */
    fun watchApiExplore(name: String): Flow<TestApiExploreResponse>

    /**
     * An explore for an instance.
     */
    suspend fun getApiExplore(name: String, instance: String?): TestApiExploreResponse?

    /** All saved explores for a context. */
    suspend fun listApiExplores(name: String): List<TestApiExploreResponse>

    /**
     * Finds an explore for an instance.
     */
    suspend fun findApiExplore(name: String, instance: String): TestApiExploreResponse

    /**
     * A single call's request and response bodies.
     */
    suspend fun getApiCallBodies(name: String, instance: String, key: String): TestApiCallBodies

    /**
     * Empty default close, narrowed to throw no checked exception, so callers with
     * try-with-resources need not catch Exception. Implementations holding resources must override
     * it.
     */
    override fun close() {}
}
