package com.altatix.automator.spec

import java.nio.file.Path
import kotlin.time.Duration

/**
 * One run of a Playwright spec: its [code], the app's [origin], the kept sign-in to start from,
 * whether the browser is [headless], the folder the run writes to, the port its screen is
 * streamed on (headless runs only), and the pause between steps ([pause]).
 */
data class SpecRun(
    val code: String,
    val origin: String,
    val sessionFile: Path? = null,
    val headless: Boolean = true,
    val runDir: Path? = null,
    val port: Int? = null,
    val pause: Duration = Duration.ZERO,
)
