package app.explore

import com.altatix.client.request.TestUseCaseChatRequest
import com.altatix.client.request.TestUseCaseConfirmRequest
import com.altatix.client.request.TestUseCaseEditRequest
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestUseCaseChatResponse
import com.altatix.client.response.TestUseCasesResponse

/**
 * The use-case plan surface: inspect, edit, and chat about the use cases, and confirm them into a
 * scan.
 */
interface UseCaseChatService : UseCasePlanService {
    /** The use cases. */
    suspend fun getUseCases(name: String): TestUseCasesResponse

    /**
     * Applies a use-case edit.
     */
    suspend fun editUseCases(name: String, request: TestUseCaseEditRequest): TestUseCasesResponse

    /**
     * Sends one chat turn.
     */
    suspend fun sendUseCaseChat(name: String, request: TestUseCaseChatRequest): TestUseCaseChatResponse

    /** Confirms the use cases into a scan. */
    suspend fun confirmUseCaseScan(name: String, request: TestUseCaseConfirmRequest): TestScanResponse

    /** The current use-case scan. */
    suspend fun getUseCaseScan(name: String): TestScanResponse?
}
