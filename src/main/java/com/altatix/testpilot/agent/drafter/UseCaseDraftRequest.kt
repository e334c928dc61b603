package com.altatix.testpilot.agent.drafter

import com.altatix.testpilot.knowledge.AppKnowledge
import com.altatix.testpilot.scenario.AppPage

/** What the drafter gets per call. */
data class UseCaseDraftRequest(
    /** The request in plain words. */
    val words: String,
    val knowledge: AppKnowledge? = null,
    val pages: List<AppPage> = emptyList(),
    /** Earlier conversation lines, for refinement. */
    val conversation: List<String> = emptyList(),
)
