package app.explore

import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/**
 * The shared skeleton behind the chat agents: an availability check, a
 * two-message chat (system prompt plus [buildUserPrompt]) sent for [purpose],
 * then [parseResponse] on the answer's text.
 */
abstract class ChatAgent<I, O>(private val aiClient: AgentContext) : AsyncTransformer<I, O> {

    /** The system instructions framing this agent's one question. */
    protected abstract val systemPrompt: String

    /** The purpose the chat request is sent under. */
    protected abstract val purpose: String

    /** The screen the "AI agents are off" error names when [aiClient] is unavailable. */
    protected abstract val featureName: String

    /** The question this call asks, built from [input]. */
    protected abstract fun buildUserPrompt(input: I): String

    /** The parsed answer — [input] is there because most parsers resolve against it. */
    protected abstract fun parseResponse(text: String, input: I): O

    override suspend fun transform(input: I): O {
        // Fails before any prompt is built, so an unavailable client never reaches buildUserPrompt
        // or the model.
        if (!aiClient.settings().available) throw UserFacingError("AI_OFF", featureName)
        // System prompt first, then the user question; no messages from earlier calls are carried
        // over.
        val request = ChatRequest.builder()
            .messages(SystemMessage.from(systemPrompt), UserMessage.from(buildUserPrompt(input)))
            .build()
        // A null answer text becomes an empty string, so parseResponse must handle empty text,
        // never null.
        val text = AiClients.chatClient(aiClient).chat(purpose, request).aiMessage().text().orEmpty()
        return parseResponse(text, input)
    }
}
