package com.altatix.automator.scan

import com.altatix.automator.web.WebStep

/**
 * One step of a walked use case: what it was for ([intent]), the web step, its picture, the
 * screen it was taken [at], the address [seen], and whether it passed.
 */
data class UseCaseStep(
    val intent: String,
    val step: WebStep,
    val picture: String? = null,
    val at: String? = null,
    val seen: String? = null,
    val passed: Boolean = true,
)
