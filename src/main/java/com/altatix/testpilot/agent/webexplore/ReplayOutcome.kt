/*
 * Replay result whose pass flag may be null; pictures default to empty and may hold null entries.
 */
package com.altatix.testpilot.agent.webexplore

data class ReplayOutcome(val passed: Boolean?, val pictures: List<String?> = emptyList())
