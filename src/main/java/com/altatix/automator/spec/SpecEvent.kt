package com.altatix.automator.spec

import java.nio.file.Path

/** What a running spec reports, in order; [Ended] or [CouldNotRun] comes last. */
sealed interface SpecEvent {
    /** The run began. */
    data object Began : SpecEvent

    /** A step of the test ([index] from 0) began. */
    data class StepBegan(val index: Int, val title: String) : SpecEvent

    /** A step ended: passed when [error] is null. */
    data class StepEnded(
        val index: Int,
        val title: String,
        val error: String? = null,
        val durationMs: Long = 0,
    ) : SpecEvent

    /** The test failed: the message, the line of the spec it failed at with its snippet, and the screenshot taken then. */
    data class Failed(
        val message: String,
        val line: Int? = null,
        val snippet: String? = null,
        val screenshot: Path? = null,
    ) : SpecEvent

    /** A browser action within a step began. */
    data class ActionBegan(val title: String) : SpecEvent

    /** The browser action that began last ended. */
    data object ActionEnded : SpecEvent

    /** A line the page or the spec logged, at a [level] (log, info, warning, error), from its [source]. */
    data class ConsoleLog(
        val message: String,
        val level: String,
        val timestamp: Long,
        val source: String? = null,
    ) : SpecEvent

    /** The test itself ended; the run's end follows. */
    data object TestEnded : SpecEvent

    /** The run ended with [status] after [durationMs]. */
    data class Ended(val status: SpecStatus, val durationMs: Long = 0) : SpecEvent

    /** The run could not start at all, and why. */
    data class CouldNotRun(val reason: String) : SpecEvent
}
