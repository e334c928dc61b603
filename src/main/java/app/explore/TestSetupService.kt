package app.explore

import com.altatix.client.request.TestSetupRequest
import com.altatix.client.response.TestApiDocsCheckResponse
import com.altatix.client.response.TestApiDocsResponse
import com.altatix.client.response.TestApiDocumentResponse
import com.altatix.client.response.TestSetupResponse
import com.altatix.client.response.TestSignInCheckResponse
import com.altatix.testpilot.TestAccess
import com.altatix.testpilot.scenario.ApiContract

/**
 * The setup and discovery surface: a target's setup, test access, API docs, and API contract.
 */
interface TestSetupService {

    /**
     * The target's setup.
     */
    suspend fun getSetup(target: String): TestSetupResponse

    /**
     * Saves the target's setup.
     */
    suspend fun saveSetup(target: String, request: TestSetupRequest): TestSetupResponse

    /**
     * The target's setup status for an instance.
     */
    suspend fun getSetupStatus(target: String, instance: String): TestSetupResponse

    /**
     * Starts setup for an instance.
     */
    suspend fun startSetup(target: String, instance: String): TestSetupResponse

    /**
     * Re-establishes the current test access for an instance.
     */
    suspend fun resetSetup(target: String, instance: String): TestSetupResponse

    /**
     * The sign-in check for an instance.
     */
    suspend fun getSignInCheck(target: String, instance: String): TestSignInCheckResponse

    /**
     * Establishes a test access to the app for an instance.
     */
    suspend fun getAccess(target: String, instance: String): TestAccess?

    /**
     * Fetches the app's API docs for an instance.
     */
    suspend fun getApiDocs(target: String, instance: String): TestApiDocsResponse

    /**
     * Whether the instance has API docs available.
     */
    suspend fun getApiDocsCheck(target: String, instance: String): TestApiDocsCheckResponse

    /**
     * The app's API contract.
     */
    suspend fun getApiContract(target: String): ApiContract?

    /**
     * An API document for an instance.
     */
    suspend fun getApiDocument(target: String, instance: String): TestApiDocumentResponse
}
