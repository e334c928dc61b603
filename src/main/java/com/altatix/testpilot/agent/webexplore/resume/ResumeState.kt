package com.altatix.testpilot.agent.webexplore.resume

import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.ScreenLink
import com.altatix.testpilot.agent.webexplore.AnsweredQuestion
import com.altatix.testpilot.agent.webexplore.Charter

/**
 * State restored on resume: the coverage and screens scanned so far, the charter ledger
 * ([finished], [queued], [running]) and the time spent.
 */
data class ResumeState(
    val coverage: ScanCoverage,
    val questions: List<AnsweredQuestion> = emptyList(),
    val screens: List<ResumedScreen> = emptyList(),
    val links: List<ScreenLink> = emptyList(),
    val round: Int = 1,
    val finished: List<Charter> = emptyList(),
    val queued: List<Charter> = emptyList(),
    val running: List<ResumedSession> = emptyList(),
    val sessions: Int = 0,
    val personasDone: Boolean = false,
    val spentMillis: Long = 0,
    val limited: Boolean = false,
)
