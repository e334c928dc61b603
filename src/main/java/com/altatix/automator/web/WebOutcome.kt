package com.altatix.automator.web

import java.nio.file.Path

/**
 * What running one [WebStep] or [ExploreMove] gave: the address after it, whether it [passed],
 * whether the browser itself [broken] (not just a failed check), the [problem] when it did not
 * pass, how long it took and the picture taken after it.
 */
data class WebOutcome(
    val url: String,
    val passed: Boolean,
    val broken: Boolean = false,
    val problem: String? = null,
    val elapsedMs: Long = 0,
    val picture: Path? = null,
)
