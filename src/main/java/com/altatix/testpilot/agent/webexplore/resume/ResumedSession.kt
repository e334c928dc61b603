package com.altatix.testpilot.agent.webexplore.resume

import com.altatix.testpilot.agent.webexplore.Charter

/**
 * A charter session that was still running, restored on resume together with its [token].
 */
data class ResumedSession(
    val id: String,
    val charter: Charter,
    val token: String,
    val brief: String,
)
