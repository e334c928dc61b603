package com.altatix.client.response

import com.altatix.testpilot.agent.drafter.UseCaseDraft

/** One turn of the use-case chat: the reply, and the use cases drafted from the person's words. */
data class TestUseCaseChatResponse(
    val reply: String,
    val drafts: List<UseCaseDraft> = emptyList(),
)
