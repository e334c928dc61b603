package app.explore;

import com.altatix.client.request.TestUseCaseChatRequest;
import com.altatix.client.request.TestUseCaseConfirmRequest;
import com.altatix.client.request.TestUseCaseEditRequest;
import com.altatix.client.response.TestScanResponse;
import com.altatix.client.response.TestUseCaseChatResponse;
import com.altatix.client.response.TestUseCasesResponse;

import kotlin.coroutines.Continuation;

/**
 * The use-case plan surface: inspect, edit, and chat about the use cases, and confirm them into a
 * scan.
 */
public interface UseCaseChatService extends UseCasePlanService {
    /** The use cases. */
    public Object getUseCases(String name, Continuation<? super TestUseCasesResponse> continuation);

    /**
     * Applies a use-case edit.
     */
    public Object editUseCases(String name, TestUseCaseEditRequest request, Continuation<? super TestUseCasesResponse> continuation);

    /**
     * Sends one chat turn.
     */
    public Object sendUseCaseChat(String name, TestUseCaseChatRequest request, Continuation<? super TestUseCaseChatResponse> continuation);

    /** Confirms the use cases into a scan. */
    public Object confirmUseCaseScan(String name, TestUseCaseConfirmRequest request, Continuation<? super TestScanResponse> continuation);

    /** The current use-case scan. */
    public Object getUseCaseScan(String name, Continuation<? super TestScanResponse> continuation);
}
