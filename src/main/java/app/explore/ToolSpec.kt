package app.explore

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * A tool an [AgentSession] offers the model: its [name], what it is for ([description]) and its
 * arguments ([parameters]); [handler] runs a call with the arguments and answers the text the
 * model reads back (a [ToolError] for a refusal). [isLoopEnd] ends the turn once the tool has run.
 * The other marks say what the tool does: [readOnly] changes nothing, [readsCode] reads the app's
 * code, [signedIn] acts signed in to the app, [writes] changes the work at hand, [needsEnter] acts
 * on the app the run entered, [rawResult] answers the page as it is.
 */
class ToolSpec(
    val name: String,
    val description: String,
    val parameters: JsonObjectSchema = JsonObjectSchema.builder().build(),
    val readOnly: Boolean = false,
    val readsCode: Boolean = false,
    val signedIn: Boolean = false,
    val writes: Boolean = false,
    val needsEnter: Boolean = false,
    val rawResult: Boolean = false,
    val isLoopEnd: Boolean = false,
    val handler: suspend (JsonNode) -> String,
)
