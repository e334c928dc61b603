package com.altatix.ai.session

/**
 * How an agent session ended: the [reason] ("done", "said" or "turn" when the
 * model finished, "budget" when its budget ran out, "model" when the model
 * failed, "failed" when the session threw; see AgentSession), the [summary] it
 * gave or the error, and how many [turns] and [toolCalls] it used.
 */
data class SessionEnd(
    val reason: String,
    val summary: String?,
    val turns: Int,
    val toolCalls: Int,
)
