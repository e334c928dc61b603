package app.explore

import com.altatix.ai.ModelChoice

/**
 * What the AI settings say: whether AI is [available] (a base URL and a model are set), the
 * [model] ("" when none), its [thinking] level and the [lightModel] for lighter work.
 */
data class AiSettings(
    val available: Boolean,
    val model: String,
    val thinking: String?,
    val lightModel: String?,
)

/**
 * The handle on the AI model: the OpenAI-compatible server at [baseUrl], its [apiKey], and the
 * [model] and [thinking] level asked for. [AiClients] turns it into a client that talks to it.
 */
open class AgentContext(
    val baseUrl: String?,
    val apiKey: String?,
    val model: String?,
    val thinking: String? = null,
    val lightModel: String? = null,
) {
    /** The handle the settings describe: TESTPILOT_AI_BASE_URL, _KEY, _MODEL and _LIGHT_MODEL. */
    constructor(settings: Settings) : this(settings.aiBaseUrl, settings.aiKey, settings.aiModel, null, settings.aiLightModel)

    fun settings(): AiSettings =
        AiSettings(!baseUrl.isNullOrBlank() && !model.isNullOrBlank(), model.orEmpty(), thinking, lightModel)

    /** The same server with the model and thinking level of [choice]; a null field keeps this handle's own. */
    fun withModel(choice: ModelChoice): AgentContext =
        AgentContext(baseUrl, apiKey, choice.model ?: model, choice.thinking ?: thinking, lightModel)
}
