package com.altatix.ai

/**
 * The model a conversation asks for: a model name and a thinking level
 * ("low", …). A null field means the settings' own choice.
 */
data class ModelChoice(
    val model: String?,
    val thinking: String?,
)
