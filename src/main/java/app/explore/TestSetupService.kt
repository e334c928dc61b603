package app.explore;

import com.altatix.client.request.TestSetupRequest;
import com.altatix.client.response.TestApiDocsCheckResponse;
import com.altatix.client.response.TestApiDocsResponse;
import com.altatix.client.response.TestApiDocumentResponse;
import com.altatix.client.response.TestSetupResponse;
import com.altatix.client.response.TestSignInCheckResponse;
import com.altatix.testpilot.TestAccess;
import com.altatix.testpilot.scenario.ApiContract;

import kotlin.coroutines.Continuation;

/**
 * The setup and discovery surface: a target's setup, test access, API docs, and API contract.
 */
public interface TestSetupService {

    /**
     * The target's setup.
     */
    Object getSetup(String target, Continuation<? super TestSetupResponse> $completion);

    /**
     * Saves the target's setup.
     */
    Object saveSetup(String target, TestSetupRequest request, Continuation<? super TestSetupResponse> $completion);

    /**
     * The target's setup status for an instance.
     */
    Object getSetupStatus(String target, String instance, Continuation<? super TestSetupResponse> $completion);

    /**
     * Starts setup for an instance.
     */
    Object startSetup(String target, String instance, Continuation<? super TestSetupResponse> $completion);

    /**
     * Re-establishes the current test access for an instance.
     */
    Object resetSetup(String target, String instance, Continuation<? super TestSetupResponse> $completion);

    /**
     * The sign-in check for an instance.
     */
    Object getSignInCheck(String target, String instance, Continuation<? super TestSignInCheckResponse> $completion);

    /**
     * Establishes a test access to the app for an instance.
     */
    Object getAccess(String target, String instance, Continuation<? super TestAccess> $completion);

    /**
     * Fetches the app's API docs for an instance.
     */
    Object getApiDocs2(String target, String instance, Continuation<? super TestApiDocsResponse> $completion);

    /**
     * Whether the instance has API docs available.
     */
    Object getApiDocsCheck(String target, String instance, Continuation<? super TestApiDocsCheckResponse> $completion);

    /**
     * The app's API contract.
     */
    Object getApiContract(String target, Continuation<? super ApiContract> $completion);

    /**
     * An API document for an instance.
     */
    Object getApiDocument(String target, String instance, Continuation<? super TestApiDocumentResponse> $completion);
}
