package app.explore

import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.openai.OpenAiChatModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.time.Duration

/** Makes the clients that talk to the model an [AgentContext] names. */
object AiClients {
    /** The chat client on [context]'s server and model; [context] itself when it is one already. */
    fun chatClient(context: AgentContext): AiChatClient = context as? AiChatClient ?: AiChatClient(context)

    /** The client that checks what the light model records: the chat client on [context]'s own model. */
    fun checkerFor(context: AgentContext): AiChatClient = chatClient(context)
}

/**
 * An [AgentContext] that sends chat requests through langchain4j's OpenAiChatModel to the handle's
 * base URL, with its key, model and thinking level (as the reasoning effort).
 */
class AiChatClient(context: AgentContext) :
    AgentContext(context.baseUrl, context.apiKey, context.model, context.thinking, context.lightModel) {

    private val chatModel: ChatModel by lazy {
        OpenAiChatModel.builder()
            .baseUrl(baseUrl)
            .apiKey(apiKey)
            .modelName(model)
            .apply { thinking?.let { reasoningEffort(it) } }
            .timeout(Duration.ofMinutes(10))
            .build()
    }

    /**
     * Sends [request] for [purpose] (the job asking: "test-usecase-draft", "api-explore", …) and
     * answers the model's response. With AI off nothing is sent: it fails with AI_OFF.
     */
    suspend fun chat(purpose: String, request: ChatRequest): ChatResponse {
        if (!settings().available) throw UserFacingError("AI_OFF", "Turn on AI in Settings for $purpose: set a base URL and a model.")
        return runInterruptible(Dispatchers.IO) { chatModel.chat(request) }
    }
}
