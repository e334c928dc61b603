package com.altatix.automator.scan

/** What a running scan reports, in order; [ScanEnded] comes last. */
sealed interface ScanEvent

/** A screen was reached and kept. */
data class ScreenFound(val screen: ScannedScreen) : ScanEvent

/** A screen is being opened, at [depth], [from] another screen when there was one, [via] what. */
data class ScreenOpening(
    val url: String,
    val depth: Int,
    val from: String? = null,
    val via: String? = null,
) : ScanEvent

/** A screen would not open, and why. */
data class ScreenFailed(val url: String, val problem: String) : ScanEvent

/** A way from one screen to another was found. */
data class LinkFound(val link: ScreenLink) : ScanEvent

/** The scan's coverage as it stands now. */
data class CoverageChanged(val coverage: ScanCoverage) : ScanEvent

/** The scan ended: how many screens and use cases, whether a limit stopped it, its last coverage. */
data class ScanEnded(
    val screens: Int,
    val useCases: Int,
    val limited: Boolean,
    val coverage: ScanCoverage? = null,
) : ScanEvent

/**
 * One step of an agent ([agent]: explorer, engineer) during a scan: its [kind], [text], the
 * [tool] it used, when, in which [session], under which [title] (the charter or the task).
 */
data class AgentActivity(
    val agent: String,
    val kind: String,
    val text: String,
    val tool: String? = null,
    val at: Long,
    val session: String? = null,
    val title: String? = null,
) : ScanEvent
