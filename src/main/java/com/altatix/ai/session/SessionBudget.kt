package com.altatix.ai.session

/**
 * What an agent session may spend: [maxTurns] model turns, [maxToolCalls] tool
 * calls and [timeoutMs] in all; [callTimeoutMs] for one model call, and the
 * latest [wholeResults] tool results kept whole in what the model sees again.
 */
data class SessionBudget(
    val maxTurns: Int,
    val maxToolCalls: Int,
    val timeoutMs: Long,
    val callTimeoutMs: Long = timeoutMs,
    val wholeResults: Int = Int.MAX_VALUE,
)
