package com.altatix.ai.session

/**
 * How an agent session ended: the [reason] ("turn" or "said" when the model
 * finished, "model" when the model failed, "failed", …), the [summary] it gave
 * or the error, and how many [turns] and [toolCalls] it used.
 */
data class SessionEnd(
    val reason: String,
    val summary: String?,
    val turns: Int,
    val toolCalls: Int,
)
